/*
 * Removes the features of a batch of photos after first deleting the pairs and rejections that
 * involve them.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityDao

/**
 * 删除本批照片的特征，并移除其相关关系。
 */
internal suspend fun deleteFeatureChunk(dao: SimilarityDao, chunk: List<String>) {
    dao.deletePairsInvolving(chunk)
    dao.deleteRejectionsInvolving(chunk)
    dao.deleteFeatures(chunk)
}
