/*
 * Gives a model-free verdict from the centre-tile SSIM. It rejects below 0.35 or when the centre
 * is uninformative, accepts at GeometryAcceptPolicy.STRONG_TILE_SSIM or above, and otherwise
 * continues to the model.
 */
package com.jalnetra.photo.data.similarity

internal object CheapVerifyPolicy {

    enum class Decision {
        /** 居中块已明确一致，免模型直接确认。 */
        ACCEPT,
        /** 居中块无信息或明显不同，免模型直接拒绝。 */
        REJECT,
        /** 居中块无把握，继续走模型复核。 */
        CONTINUE,
    }

    // 未做形变对齐时，只看居中纯画面块做判定。
    fun decideUnwarped(centerSsim: Double, centerInformative: Boolean): Decision = when {
        // Rejection is tested first, so an uninformative centre is rejected even when its SSIM is
        // high.
        !centerInformative || centerSsim < OBVIOUS_DIFFERENT -> Decision.REJECT
        centerSsim >= GeometryAcceptPolicy.STRONG_TILE_SSIM -> Decision.ACCEPT
        else -> Decision.CONTINUE
    }

    // 居中块 SSIM 低于此值直接判不同。
    const val OBVIOUS_DIFFERENT = 0.35
}
