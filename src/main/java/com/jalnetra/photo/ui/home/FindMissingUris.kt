/*
 * Queries each requested URI separately and keeps the raw string only when the returned cursor has
 * no first row.
 */
package com.jalnetra.photo.ui.home

import android.app.Application
import android.net.Uri
import android.provider.MediaStore

/** 逐条核对请求永久删除的媒体 URI：只返回查询成功且媒体库中已无记录的项，查询失败或无游标时不返回。 */
internal fun findMissingUris(
    requestedUris: Set<String>,
    model: MediaViewModel,
): List<String> = requestedUris.mapNotNull { raw ->
    val missing = runCatching {
        val uri = Uri.parse(raw)
        // Only _ID is projected, since just the presence of a row matters.
        model.getApplication<Application>().contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns._ID),
            null,
            null,
            null,
        )?.use { cursor -> !cursor.moveToFirst() } ?: false
    }.getOrDefault(false)
    if (missing) raw else null
}
