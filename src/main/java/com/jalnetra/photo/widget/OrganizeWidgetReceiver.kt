/*
 * Redraws the requested widgets from one stored snapshot, and drops the stored config of widgets
 * the user removes.
 */
package com.jalnetra.photo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** 桌面挂件的 provider：按已存的快照渲染，删除挂件时一并删掉它的偏好。 */
class OrganizeWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The snapshot is read once per update and shared by every id in appWidgetIds.
        val snapshot = OrganizeWidgetStore.read(context)
        appWidgetIds.forEach { OrganizeWidgetRenderer.update(context, it, snapshot) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        OrganizeWidgetStore.deleteConfig(context, appWidgetIds)
    }
}
