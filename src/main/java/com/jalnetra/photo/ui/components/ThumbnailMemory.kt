/*
 * Holds one process-wide LRU cache of decoded thumbnails, measured in kilobytes, and reports its
 * size in bytes to the memory diagnostics when the object is first used.
 */
package com.jalnetra.photo.ui.components

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import com.jalnetra.photo.data.diagnostics.MemoryDiagnostics
import kotlin.math.min

internal object ThumbnailMemory {
    private const val MAX_CACHE_BYTES = 64L * 1024 * 1024

    /**
     * The budget is an eighth of the heap limit, capped at 64 MiB, so a 256 MiB heap gives 32768
     * KB.
     */
    private val maxCacheKilobytes =
        (min(Runtime.getRuntime().maxMemory() / 8L, MAX_CACHE_BYTES) / 1024L)
            .coerceIn(1L, Int.MAX_VALUE.toLong())
            .toInt()

    val cache = object : LruCache<String, ImageBitmap>(maxCacheKilobytes) {
        override fun sizeOf(
            key: String,
            value: ImageBitmap,
        ): Int {
            // If the Android bitmap can't be read, this falls back to width × height × 4 bytes,
            // and every entry rounds up to whole kilobytes, at least 1.
            val bytes = runCatching {
                value.asAndroidBitmap().allocationByteCount.toLong()
            }.getOrElse { value.width.toLong() * value.height * 4L }
            return ((bytes + 1023L) / 1024L).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        }
    }

    init {
        MemoryDiagnostics.registerThumbnailCache { cache.size() * 1024L }
    }
}
