/*
 * Describes update information; every field is nullable except the two flags, the package size and
 * the release notes list.
 */
package com.jalnetra.photo.data.remote

data class RemoteVersion(
    val hasUpdate: Boolean,
    val versionName: String?,
    val versionCode: Int?,
    val channel: String?,
    val deliveryType: String?,
    val forceUpdate: Boolean,
    val packageSize: Long,
    val downloadUrl: String?,
    val storeUrl: String?,
    val sha256: String?,
    val releaseNotes: List<String>,
    val publishedAt: String?
)
