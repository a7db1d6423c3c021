package com.jalnetra.photo.data

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Normalizes MediaStore MIME types into the sendable image/video wildcard families. */
internal fun mediaShareMimeType(raw: String, type: MediaType): String {
    val expectedPrefix = if (type == MediaType.VIDEO) "video/" else "image/"
    val normalized = raw.trim().lowercase(Locale.ROOT).takeIf { mime ->
        mime.startsWith(expectedPrefix) && mime.length > expectedPrefix.length
    }
    return normalized ?: "$expectedPrefix*"
}

internal fun createMediaShareIntent(item: MediaItem): Intent = Intent(Intent.ACTION_SEND).apply {
    type = mediaShareMimeType(item.mimeType, item.type)
    putExtra(Intent.EXTRA_STREAM, item.uri)
    // Some receivers inspect ClipData rather than the EXTRA_STREAM Uri.
    clipData = ClipData.newRawUri(item.name, item.uri)
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * Opens the system chooser for exactly one item. Returns false when the item cannot be
 * opened or the chooser cannot be started.
 */
internal suspend fun shareMediaItem(context: Context, item: MediaItem): Boolean {
    val readable = withContext(Dispatchers.IO) { MediaAccess.canOpen(context, item.uri) }
    if (!readable) return false
    return withContext(Dispatchers.Main) {
        val chooser = Intent.createChooser(createMediaShareIntent(item), "")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) {
            // A non-activity context can only start the chooser in a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(chooser)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
