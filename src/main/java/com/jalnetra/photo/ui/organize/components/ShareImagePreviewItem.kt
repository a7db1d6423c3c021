/*
 * Shares one media item, showing a short toast when sharing reports failure; the sharing state is
 * passed to setImagePreviewSharing with false even if the share call throws.
 */
package com.jalnetra.photo.ui.organize.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.shareMediaItem
import com.jalnetra.photo.domain.MediaItem

internal suspend fun shareImagePreviewItem(
    context: Context,
    target: MediaItem,
    sharing: MutableState<Boolean>,
) {
    try {
        val shared = shareMediaItem(context, target)
        if (!shared) {
            Toast.makeText(context, "无法分享，请确认文件仍可访问且已安装可接收的应用", Toast.LENGTH_SHORT).show()
        }
    } finally {
        setImagePreviewSharing(sharing, false)
    }
}
