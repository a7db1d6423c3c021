/*
 * Tests read access to a content URI and reports any failure as false.
 */
package com.jalnetra.photo.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.IOException

/** 确认 URI 能被当前进程以只读方式打开。 */
internal object MediaAccess {
    fun canOpen(context: Context, uri: Uri): Boolean = canOpen(context.contentResolver, uri)

    fun canOpen(resolver: ContentResolver, uri: Uri): Boolean =
        try {
            // A null descriptor counts as no access. Otherwise use closes the descriptor at once,
            // so the check holds nothing open.
            resolver.openFileDescriptor(uri, "r")?.use { true } ?: false
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        }
}
