/*
 * Drops candidate pairs already judged kept and sorts the rest so that pairs sharing a left image
 * are adjacent. `pairKey` orders the two URIs, so (a, b) and (b, a) give the same key.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.domain.CandidatePair

/**
 * 渐进重计算策略：哈希候选需精确验证时，跳过已判定保留的照片对，
 * 只把其余候选交给验证。
 */
object IncrementalVerifyPolicy {

    /** 无序对；同一对图片在候选与已保留集合中可能以不同顺序出现。 */
    fun pairKey(left: String, right: String): Pair<String, String> =
        if (left <= right) left to right else right to left

    /**
     * `keptPairKeys` must be built with `pairKey`, or pairs stored in reverse order won't be
     * recognised and will be verified again.
     */
    fun pendingCandidates(
        candidates: List<CandidatePair>,
        keptPairKeys: Set<Pair<String, String>>,
    ): List<CandidatePair> = candidates.filter { pair ->
        pairKey(pair.leftUri, pair.rightUri) !in keptPairKeys
    }

    /** 按左图 URI 分簇排序，同一左图内再按右图 URI 排序。 */
    fun localityOrder(candidates: List<CandidatePair>): List<CandidatePair> =
        candidates.sortedWith(compareBy({ it.leftUri }, { it.rightUri }))
}
