package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.domain.CandidatePair

/**
 * 验证 pair 的身份与重启后过滤助手，pair 身份用 [IncrementalVerifyPolicy.pairKey] 的无序 key。
 */
internal object VerifyPairGuard {

    /** 给定两端 URI 的无序 pair key。 */
    fun claimKey(leftUri: String, rightUri: String): Pair<String, String> =
        IncrementalVerifyPolicy.pairKey(leftUri, rightUri)

    /**
     * 重启后仍需验证的候选：已保留的匹配与遗留的认领都视为已处理，从 [candidates] 中过滤掉。
     */
    fun pendingAfterRestart(
        candidates: List<CandidatePair>,
        keptMatches: Set<Pair<String, String>>,
        leftoverClaims: Set<Pair<String, String>>,
    ): List<CandidatePair> = IncrementalVerifyPolicy.pendingCandidates(candidates, keptMatches + leftoverClaims)
}
