/*
 * Moves a media item to another folder by rewriting its MediaStore relative path.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import com.jalnetra.photo.domain.MediaItem

/** 通过 ContentResolver 改 relative_path. 返回 true = 有行被更新. */
internal class UpdateRelativePath(
    private val context: Context,
    private val item: MediaItem,
    private val safeFolder: String,
) {
    suspend operator fun invoke(): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, safeFolder)
        }
        // update returns the number of affected rows, and with no selection only the row at
        // item.uri is targeted, so zero rows gives false.
        return context.contentResolver.update(item.uri, values, null, null) > 0
    }
}
