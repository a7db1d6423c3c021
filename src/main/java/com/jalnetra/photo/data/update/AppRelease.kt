/*
 * Holds one channel's release metadata; usesStore returns true for every instance, whatever
 * deliveryType or storeUrl contain.
 */
package com.jalnetra.photo.data.update

/** 一个渠道的发行版信息。 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val channel: String,
    val deliveryType: UpdateDeliveryType,
    val publishedAt: String,
    val notes: List<String>,
    val apkUrl: String,
    val storeUrl: String,
    val apkSizeBytes: Long,
    val forceUpdate: Boolean = false,
    /** 是否为示例数据。 */
    val mock: Boolean = false,
) {
    val usesStore: Boolean get() = true
}
