/*
 * Opens an app store page so the user can update this app. storeTargets builds an ordered list of
 * store targets from the channel, then adds a configured link that isStoreDeepLink accepts and a
 * generic market fallback. StoreUpdateLauncher.open tries each target in that order and stops at
 * the first one that launches. storeDisplayName maps a channel to a label for display.
 */
package com.jalnetra.photo.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker

object StoreUpdateLauncher {
    /** 打开商店并返回是否已成功启动一种协议。按渠道/商店与配置顺序尝试。 */
    fun open(
        context: Context,
        channel: String,
        configuredStoreUrl: String,
    ): Boolean {
        // The app's own package name is passed, so every generated target points at this app's
        // store page.
        val targets = storeTargets(channel, configuredStoreUrl, context.packageName)
        for (target in targets) {
            // startActivity throws when nothing can handle the URI or the named package is
            // missing; runCatching turns that into a failed attempt, and the loop moves on to the
            // next target.
            val opened = runCatching {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target.uri)).apply {
                    target.packageName?.let(::setPackage)
                    // NEW_TASK is required when the context is not an Activity, as with an
                    // application context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                context.startActivity(intent)
            }.isSuccess
            if (opened) {
                // This signal with reason store_opened is sent only after a store has actually
                // launched.
                SimilarityIndexWorker.requestYieldIfRunning("store_opened")
                AppLogger.log("AppUpdate", "store_opened channel=$channel uri=${target.uri.substringBefore('?')}")
                return true
            }
        }
        // This is reached only after every target has failed, including the generic market
        // fallback.
        AppLogger.log("AppUpdate", "store_open_failed channel=$channel")
        return false
    }
}

/** 返回渠道对应的商店显示名称；未知渠道使用通用名称。 */
fun storeDisplayName(channel: String): String = when (channel.trim().lowercase()) {
    "huawei" -> "华为应用市场"
    "honor" -> "荣耀应用市场"
    "xiaomi" -> "小米应用商店"
    "oppo" -> ""
    "vivo" -> ""
    "samsung" -> "三星应用商店"
    "meizu" -> "魅族应用商店"
    "yingyongbao" -> ""
    "google" -> "Google Play"
    else -> "手机自带应用商店"
}

/** 按渠道生成候选商店目标，再追加配置的商店链接与通用市场兜底，并按 URI 与包名去重。 */
fun storeTargets(
    channel: String,
    configuredStoreUrl: String,
    appPackage: String,
): List<StoreTarget> = buildList {
    // Channel matching trims and lowercases the input, so " Huawei " matches huawei; an unknown
    // channel adds nothing here.
    when (channel.trim().lowercase()) {
        "huawei" -> add(StoreTarget("appmarket://details?id=$appPackage", ""))
        "xiaomi" -> {
            add(StoreTarget("market://details?id=$appPackage", ""))
            add(StoreTarget("market://details?id=$appPackage", ""))
        }
        "oppo" -> {
            add(StoreTarget("market://details?id=$appPackage", "com.heytap.market"))
            add(StoreTarget("market://details?id=$appPackage", "com.oppo.market"))
        }
        "vivo" -> {
            val uri = "vivomarket://details?id=$appPackage&th_name=self_update&th_update_delay=1"
            add(StoreTarget(uri, ""))
            add(StoreTarget(uri, "com.vivo.appstore"))
        }
        "samsung" -> add(StoreTarget("samsungapps://ProductDetail/$appPackage", "com.sec.android.app.samsungapps"))
        "yingyongbao" -> add(StoreTarget("tmast://appdetails?pname=$appPackage", "com.tencent.android.qqdownloader"))
        "meizu" -> add(StoreTarget("market://details?id=$appPackage", ""))
        "honor" -> add(StoreTarget("appmarket://details?id=$appPackage", "com.hihonor.appmarket"))
        "google" -> add(StoreTarget("market://details?id=$appPackage", "com.android.vending"))
    }

    // The configured URL is added only when it uses a known store scheme and names this app's
    // package; otherwise it is silently skipped. The final distinctBy keeps the first copy of each
    // duplicate, so channel order wins.
    configuredStoreUrl.trim().takeIf { isStoreDeepLink(it, appPackage) }?.let { add(StoreTarget(it)) }

    // 通用 market 协议兜底。
    add(StoreTarget("market://details?id=$appPackage"))
}.distinctBy { it.uri to it.packageName }

fun isStoreDeepLink(value: String, appPackage: String): Boolean {
    // A string that cannot be parsed returns false instead of throwing.
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    val scheme = uri.scheme?.lowercase() ?: return false
    if (scheme !in setOf("market", "appmarket", "vivomarket", "tmast", "samsungapps")) return false
    val targetPackage = if (scheme == "samsungapps") {
        uri.path?.trim('/')
    } else {
        // The other schemes take the value of the first accepted query item, read from the raw
        // query, which is still percent-encoded.
        uri.rawQuery.orEmpty().split('&').firstNotNullOfOrNull { item ->
            item.substringBefore('=', "").takeIf { it == "" || it == "pname" }?.let { item.substringAfter('=', "") }
        }
    }
    // A null package never equals appPackage, so the link is rejected.
    return targetPackage == appPackage
}

/**
 * The private alias lets this file refer to java.net.URI by a short name.
 */
private typealias URI = java.net.URI
