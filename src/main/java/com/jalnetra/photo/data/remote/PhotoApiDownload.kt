/*
 * Downloads a URL into a sibling ".part" file and reports progress as a percentage capped at 99
 * while bytes arrive. Once the finished file has replaced the target, it reports 100. Any failure
 * deletes the partial file and rethrows the error, so the target is replaced only after a complete
 * download.
 */
package com.jalnetra.photo.data.remote

import java.io.File
import java.io.FileOutputStream

internal suspend fun downloadFile(target: File, url: String, expectedSize: Long, onProgress: (Int) -> Unit) {
    target.parentFile?.mkdirs()
    val partial = File(target.parentFile, "${target.name}.part")
    try {
        val connection = PhotoApi.openAbsolute(url, method = "GET")
        try {
            // A missing or non-positive Content-Length falls back to expectedSize. If both are
            // non-positive, only the final 100 is ever reported.
            val totalSize = connection.contentLengthLong.takeIf { it > 0L } ?: expectedSize
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (totalSize > 0L) {
                            // 100 is only reported once the file has been moved into place.
                            val percent = (downloaded * 100 / totalSize).toInt().coerceIn(0, 99)
                            onProgress(percent)
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        // The old target is deleted first so that renameTo can move the finished file onto its
        // path.
        if (target.exists()) target.delete()
        if (!partial.renameTo(target)) throw ApiException("无法保存更新包")
        onProgress(100)
    } catch (error: Throwable) {
        // Catching Throwable here also covers the rename failure above, so no stale ".part" file
        // is left behind.
        partial.delete()
        throw error
    }
}
