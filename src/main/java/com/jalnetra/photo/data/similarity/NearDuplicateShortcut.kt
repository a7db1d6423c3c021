/*
 * Lets a pair skip geometric verification only when every condition holds. For example, identical
 * hashes and sizes with a sharpness of 39.9 on either side still go to full verification.
 */
package com.jalnetra.photo.data.similarity

/** 同尺寸、pHash 与 dHash 距离均为 0、两侧清晰度都不低于 MIN_SHORTCUT_SHARPNESS 时，可跳过几何验证。 */
object NearDuplicateShortcut {
    fun shouldSkipGeometry(
        pHashDistance: Int,
        dHashDistance: Int,
        sameSize: Boolean,
        leftSharpness: Double,
        rightSharpness: Double,
    ): Boolean = sameSize &&
        pHashDistance == 0 &&
        dHashDistance == 0 &&
        leftSharpness >= LowInfoPolicy.MIN_SHORTCUT_SHARPNESS &&
        rightSharpness >= LowInfoPolicy.MIN_SHORTCUT_SHARPNESS
}
