/*
 * Turns an OrganizeWidgetSnapshot into short display text for each WidgetContent option and into a
 * one-line log summary. It also builds the Intent that opens MainActivity with a destination when
 * the widget is tapped.
 */
package com.jalnetra.photo.widget

import android.content.Context
import android.content.Intent
import com.jalnetra.photo.MainActivity

/** 这一档偏好对应的展示值 —— 数字或短文案。 */
fun widgetValue(c: WidgetContent, snap: OrganizeWidgetSnapshot): String = when (c) {
    // A zero total shows a placeholder instead of "0 / 0". Otherwise, 3 organized out of 10 reads
    // "3 / 10".
    WidgetContent.SCREENSHOTS -> if (snap.screenshotTotal == 0) "暂无" else "${snap.screenshotOrganized} / ${snap.screenshotTotal}"
    WidgetContent.SIMILAR -> "${snap.similarGroups} 组"
    WidgetContent.BIG_VIDEO -> "${snap.bigVideos} 项"
    WidgetContent.ON_THIS_DAY -> "${snap.onThisDayItems} 个瞬间"
    WidgetContent.RANDOM_PHOTO -> "${snap.randomPhotos} 张待整理"
    WidgetContent.RANDOM_VIDEO -> "${snap.randomVideos} 个待整理"
}

/** 渲染器按扩展函数的形式调用。 */
@JvmName("widgetValueOf")
fun WidgetContent.widgetValue(snap: OrganizeWidgetSnapshot): String = widgetValue(this, snap)

/** 日志用的快照摘要。 */
internal fun OrganizeWidgetSnapshot.logValue(): String =
    "screenshots=$screenshotOrganized/$screenshotTotal,similar=$similarGroups,bigVideo=$bigVideos,today=$onThisDayItems,photos=$randomPhotos,videos=$randomVideos"

/** 挂件被点中后开 App 的 Intent —— 带上 destination。 */
internal fun openIntent(context: Context, destination: String): Intent =
    Intent(context, MainActivity::class.java).apply {
        // Adding the destination to the action makes Intents for different destinations differ in
        // their action, not only in extras, which Intent equality ignores.
        action = "com.jalnetra.photo.OPEN_WIDGET_DESTINATION.$destination"
        putExtra("widget_destination", destination)
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP reuses an existing
        // MainActivity by clearing the activities above it.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
