/*
 * Asks the launcher to pin the organize widget. It returns false when pinning is unsupported;
 * otherwise it returns the result of requestPinAppWidget. Once the widget is pinned, the system
 * fires the callback broadcast to WidgetPinnedReceiver.
 */
package com.jalnetra.photo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

object OrganizeWidgetPinning {
    fun request(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) return false
        val callback = Intent(context, WidgetPinnedReceiver::class.java).apply {
            action = "com.jalnetra.photo.WIDGET_PINNED"
        }
        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        // The fixed request code 0 with FLAG_UPDATE_CURRENT makes repeated requests share one
        // PendingIntent.
        val pending = PendingIntent.getBroadcast(context, 0, callback, flags)
        return manager.requestPinAppWidget(
            ComponentName(context, OrganizeWidgetReceiver::class.java),
            null,
            pending,
        )
    }
}
