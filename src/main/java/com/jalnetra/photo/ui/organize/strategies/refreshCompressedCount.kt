/*
 * Counts how many of the given items have a finished compression output that can still be opened,
 * and stores that count in compressedCount. The checks run on the IO dispatcher.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.MediaAccess
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshCompressedCount(
    deleteItems: List<MediaItem>,
    latestTask: Map<String, VideoCompressionTaskEntity>,
    context: Context,
    compressedCount: MutableState<Int>
) {
    val count = withContext(Dispatchers.IO) {
        deleteItems.count { item ->
            val task = latestTask[item.uri.toString()]
            // An item counts only if its latest task is COMPLETE, has a non-blank output URI, and
            // that output opens; an item with no task is not counted.
            task?.status == "COMPLETE" && task.outputUri.isNotBlank() &&
                    MediaAccess.canOpen(context, Uri.parse(task.outputUri))
        }
    }
    BigVideoStrategy.writeCompressedCount(compressedCount, count)
}
