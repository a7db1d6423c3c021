/*
 * Decides whether a tile or image carries too little detail, by comparing its sharpness or tile
 * standard deviation strictly below fixed thresholds. For example, a sharpness of exactly 18.0 is
 * not blank, while 17.9 is.
 */
package com.jalnetra.photo.data.similarity

/** 低信息分块 / 低信息图像判定。 */
object LowInfoPolicy {
    const val MIN_SHARPNESS = 18.0
    const val MIN_TILE_STDDEV = 12.0
    /** 两侧清晰度都不低于此值时才允许近重复捷径，避免对焦失败/纯色图因哈希距离为 0 且尺寸相同而跳过几何验证。 */
    const val MIN_SHORTCUT_SHARPNESS = 40.0

    fun isBlankSharpness(sharpness: Double): Boolean = sharpness < MIN_SHARPNESS

    fun isBlankTile(stddev: Double): Boolean = stddev < MIN_TILE_STDDEV

    fun eitherBlank(leftSharpness: Double, rightSharpness: Double): Boolean =
        isBlankSharpness(leftSharpness) || isBlankSharpness(rightSharpness)

    fun bothBlank(leftSharpness: Double, rightSharpness: Double): Boolean =
        isBlankSharpness(leftSharpness) && isBlankSharpness(rightSharpness)
}
