/*
 * Declares the analysis pipeline stages in order. Features are built per item, candidates are
 * found from stored feature rows, each candidate is checked by `verifyPair`, and `buildGroups`
 * combines verified pairs while honouring excluded pairs.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityFeatureRow
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.PairVerification
import com.jalnetra.photo.domain.SimilarityGroupResult

/**
 * 相似度分析引擎：提取特征 → 找候选对 → 逐对验证 → 建群。
 */
interface SimilarityEngine {
    suspend fun buildFeatures(item: MediaItem): SimilarityFeatureEntity

    /**
     * `onProgress` is suspending and defaults to a no-op, so callers may ignore progress.
     */
    suspend fun findCandidates(
        features: List<SimilarityFeatureRow>,
        onProgress: suspend (processed: Int, total: Int) -> Unit = { _, _ -> },
    ): List<CandidatePair>

    /**
     * The result is nullable, so callers must handle a null verification.
     */
    suspend fun verifyPair(
        left: SimilarityFeatureEntity,
        right: SimilarityFeatureEntity,
    ): PairVerification?

    fun buildGroups(
        features: List<SimilarityFeatureRow>,
        verified: List<PairVerification>,
        excludedPairs: Set<Pair<String, String>>,
    ): List<SimilarityGroupResult>

    /** 释放进程内验证缓存；默认不做任何事。 */
    fun clearVerificationCache() {}
}
