/*
 * Stores freshly built features, first clearing the pairs and rejections tied to those photos so
 * old relations do not outlive the rebuilt features.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.data.local.SimilarityFeatureEntity

/** 将新特征写入数据库，并删除其无效历史关系。*/
internal suspend fun persistFeatureIndex(
    built: List<SimilarityFeatureEntity>,
    dao: SimilarityDao,
) {
    dao.deletePairsInvolving(built.map { feature -> feature.mediaUri })
    dao.deleteRejectionsInvolving(built.map { feature -> feature.mediaUri })
    dao.upsertFeatures(built)
}
