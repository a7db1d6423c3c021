/*
 * Maps how the app was installed to a distribution channel name. resolve reads the installer
 * package and passes it, along with the device manufacturer, to resolveChannel. It then logs the
 * inputs and the result and returns that result. On Android R and later the installer comes from
 * getInstallSourceInfo, and on older versions from the deprecated getInstallerPackageName.
 */
package com.jalnetra.photo.data.remote

import android.content.Context
import android.os.Build

import com.jalnetra.photo.AppLogger

/**
 * 根据安装包 installer 映射当前 App 的分发渠道。
 */
object AppChannel {
    fun resolve(context: Context): String {
        val installer = installerPackage(context)
        // storeDistribution is fixed to true here, so resolve never returns "internal": it yields
        // an installer channel, a manufacturer channel, or "store".
        val channel = resolveChannel(
            installerPackage = installer,
            manufacturer = Build.MANUFACTURER,
            storeDistribution = true,
        )
        AppLogger.log(
            "Channel",
            "installer=${installer ?: "unknown"} manufacturer=${Build.MANUFACTURER} resolved=$channel",
        )
        return channel
    }

    /**
     * Any exception from the package manager, such as a missing package, becomes null, which
     * channelForInstaller maps to "internal".
     */
    private fun installerPackage(context: Context): String? =
        runCatching {
            val name = context.packageName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(name).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(name)
            }
        }.getOrNull()
}

/** 商店分发版：先映射为上架渠道；未命中具体商店时 installer=internal，若厂商属于上架设备映射表则用厂商渠道，否则 store。 */
fun resolveChannel(installerPackage: String?, manufacturer: String?, storeDistribution: Boolean): String {
    val fromInstaller = channelForInstaller(installerPackage)
    // The manufacturer fallback applies only when the installer table misses and storeDistribution
    // is true. For example, a null installer on a "Redmi" device gives "internal", then "xiaomi".
    // With storeDistribution false the result stays "internal".
    if (fromInstaller != "internal" || !storeDistribution) return fromInstaller
    val fromBrand = channelForManufacturer(manufacturer).takeIf { it != "internal" }
    return fromBrand ?: "store"
}

/**
 * The input is trimmed and lowercased before matching, so " COM.ANDROID.VENDING " gives "google".
 * Null or unlisted packages give "internal", which resolveChannel treats as a miss.
 */
fun channelForInstaller(installerPackage: String?): String =
    when (installerPackage?.trim()?.lowercase()) {
        "com.android.vending" -> "google"
        "com.huawei.appmarket" -> "huawei"
        "com.xiaomi.mipicks" -> "xiaomi"
        "com.xiaomi.market" -> "xiaomi"
        "com.hihonor.appmarket" -> "honor"
        "com.oppo.market" -> "oppo"
        "com.heytap.market" -> "oppo"
        "com.vivo.appstore" -> "vivo"
        "com.bbk.appstore" -> "vivo"
        "com.tencent.android.qqdownloader" -> "yingyongbao"
        "com.sec.android.app.samsungapps" -> "samsung"
        "com.meizu.mstore" -> "meizu"
        else -> "internal"
    }

/** 上架 OEM 设备映射表。 */
fun channelForManufacturer(manufacturer: String?): String =
    when (manufacturer?.trim()?.lowercase()) {
        "xiaomi", "redmi", "poco" -> "xiaomi"
        "huawei" -> "huawei"
        "honor" -> "honor"
        "oppo", "oneplus", "realme" -> "oppo"
        "vivo", "iqoo" -> "vivo"
        "samsung" -> "samsung"
        "meizu" -> "meizu"
        "google" -> "google"
        else -> "internal"
    }
