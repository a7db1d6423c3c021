/*
 * Shows a short confirmation toast when the widget-pinned broadcast arrives.
 */
package com.jalnetra.photo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so no toast appears.
        if (intent.action == ACTION_WIDGET_PINNED) {
            Toast.makeText(context, "相册整理助手已添加到桌面", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val ACTION_WIDGET_PINNED = "com.jalnetra.photo.WIDGET_PINNED"
    }
}
