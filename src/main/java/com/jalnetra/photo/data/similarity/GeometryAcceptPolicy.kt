/*
 * Accepts a matched pair on geometry when feature-point matching is strong, or on centre-tile
 * evidence for low-texture scenes. STRONG_TILE_SSIM is also read by CheapVerifyPolicy.
 */
package com.jalnetra.photo.data.similarity

internal object GeometryAcceptPolicy {
    // 特征点匹配充足 + 内点率与重叠充足：几何可信。
    fun accept(
        matches: Int,
        inlierRatio: Double,
        overlap: Double,
        ssim: Double,
        centerSsim: Double,
        centerInformative: Boolean,
    ): Boolean {
        // The gates run in order and each one fails fast. The 0.62 centre floor sits below the
        // 0.82 strong-tile level, so a centre SSIM of 0.70 needs an aligned SSIM of at least 0.8.
        if (matches < 30) return false
        if (inlierRatio < 0.65) return false
        if (overlap < 0.7) return false
        // 居中纯画面块必须有信息且足够相似。
        if (!centerInformative) return false
        if (centerSsim < 0.62) return false
        // 对齐后 SSIM 或居中块 SSIM 任一够高即可。
        return ssim >= 0.8 || centerSsim >= STRONG_TILE_SSIM
    }

    // 低纹理场景：靠「居中 pHash 近 + 居中纯画面块极高相似 + 色彩高」把关。
    fun acceptLowTexture(
        centerPHashDistance: Int,
        colorCorrelation: Double,
        centerSsim: Double,
        centerInformative: Boolean,
    ): Boolean = centerInformative &&
        colorCorrelation >= LOW_TEXTURE_MIN_COLOR &&
        centerPHashDistance <= LOW_TEXTURE_MAX_CENTER_PHASH &&
        centerSsim >= LOW_TEXTURE_MIN_CENTER_SSIM

    const val STRONG_TILE_SSIM = 0.82
    const val DIFFERENT_CONTENT_TILE = 0.62
    const val LOW_TEXTURE_MIN_COLOR = 0.88
    const val LOW_TEXTURE_MAX_CENTER_PHASH = 12
    const val LOW_TEXTURE_MIN_CENTER_SSIM = 0.86
}
