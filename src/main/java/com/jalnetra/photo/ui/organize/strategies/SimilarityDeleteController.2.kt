package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.content.IntentSender
import com.jalnetra.photo.data.SystemDeleteQueue
import com.jalnetra.photo.data.SystemDeleteStep
import com.jalnetra.photo.domain.MediaItem

/**
 * Returns the number of rows the resolver reports as deleted.
 */
internal fun deletePhoto(context: Context, photo: MediaItem): Int =
    context.contentResolver.delete(photo.uri, null, null)

/** 回查批次中已不存在（查询无行）的条目；查询失败时视为仍存在。 */
internal fun missingAfterConfirm(batch: List<MediaItem>, context: Context): List<MediaItem> =
    batch.filter {
        runCatching {
            // A null cursor also counts as still present; only an empty result marks the item as
            // gone.
            context.contentResolver
                .query(it.uri, arrayOf(MediaStore.Images.Media._ID), null, null, null)
                ?.use { cursor -> !cursor.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

/** 为待删 URI 构造下一步系统删除请求。 */
internal fun nextDeleteStep(
    pending: List<String>,
    context: Context,
): SystemDeleteStep<IntentSender> =
    SystemDeleteQueue.next(pending) { urisToDelete ->
        MediaStore.createDeleteRequest(
            context.contentResolver,
            urisToDelete.map(Uri::parse),
        ).intentSender
    }
