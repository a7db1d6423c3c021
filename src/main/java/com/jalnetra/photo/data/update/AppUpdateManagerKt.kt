/*
 * Helpers for the update manager that classify a channel name as store-distributed, reject unsafe
 * direct APK URLs, and map the remote version model into AppRelease with a normalized channel and
 * date.
 */
package com.jalnetra.photo.data.update

import com.jalnetra.photo.data.remote.RemoteVersion

/**
 * The name is trimmed and lowercased before the lookup, so " Huawei " matches.
 */
internal fun String.isStoreChannel(): Boolean = trim().lowercase() in
    setOf(
        "google",
        "huawei",
        "honor",
        "xiaomi",
        "oppo",
        "vivo",
        "samsung",
        "yingyongbao",
        "meizu",
        "store",
    )

/** 直连安装包地址必须是 HTTPS 或以 / 开头的相对路径。 */
internal fun AppRelease.directPackageUrlError(): String? = when {
    apkUrl.isBlank() -> "版本服务未配置 APK 下载地址"
    apkUrl.startsWith("https://", ignoreCase = true) || apkUrl.startsWith('/') -> null
    else -> "版本服务返回了不安全的 APK 下载地址"
}

/** 将接口模型转换为 AppRelease；服务端未返回渠道时沿用请求的渠道。 */
internal fun RemoteVersion.toAppRelease(requestedChannel: String): AppRelease? {
    // A null result is what checkForUpdate reports as already up to date.
    if (!hasUpdate) return null
    // A missing or blank server channel falls back to the requested one; a server value such as "
    // Xiaomi " becomes xiaomi.
    val normalizedChannel = channel?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: requestedChannel
    return AppRelease(
        versionCode = versionCode ?: throw IllegalArgumentException("版本服务未返回 latestVersionCode"),
        versionName = versionName.orEmpty(),
        channel = normalizedChannel,
        deliveryType = UpdateDeliveryType.fromApi(deliveryType),
        publishedAt = publishedAt.orEmpty().substringBefore('T'),
        notes = releaseNotes,
        apkUrl = downloadUrl.orEmpty(),
        storeUrl = storeUrl.orEmpty(),
        apkSizeBytes = packageSize,
        forceUpdate = forceUpdate,
    )
}
