/*
 * Appends one batch of candidate photo pairs to the fingerprint's queue, along with the processed
 * count.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityCandidateDao
import com.jalnetra.photo.data.local.SimilarityCandidateEntity

/**
 * 将本批候选照片对追加写入指定指纹的候选队列。
 */
internal suspend fun appendCandidatesChunk(
    queue: SimilarityCandidateDao,
    fingerprint: String,
    processed: Int,
    pairs: List<Pair<String, String>>,
) {
    // Pair order is kept: first and second fill the entity's two fields in that order.
    queue.append(
        fingerprint = fingerprint,
        processed = processed,
        rows = pairs.map { pair -> SimilarityCandidateEntity(pair.first, pair.second) },
    )
}
