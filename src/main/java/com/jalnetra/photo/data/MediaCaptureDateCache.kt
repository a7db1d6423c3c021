/*
 * Fills in missing capture times for media items, backed by a SQLite table in the cache directory
 * keyed by URI. applyCached only reads stored times, while enrich reads EXIF or video metadata for
 * items that still lack one and stores each result. A stored row counts only while the item's size
 * and modification time equal the recorded ones, so changed files are read again. One instance is
 * shared through get.
 */
package com.jalnetra.photo.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaCaptureDateCache private constructor(
    private val context: Context,
) : SQLiteOpenHelper(context, File(context.cacheDir, "capture_dates.db").absolutePath, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE dates (uri TEXT PRIMARY KEY, size INTEGER NOT NULL, modified INTEGER NOT NULL, captured INTEGER NOT NULL)",
        )
    }

    /**
     * Items with a positive dateTaken pass through; a lookup that throws, misses, or finds a
     * stored zero leaves the item unchanged.
     */
    suspend fun applyCached(items: List<MediaItem>): List<MediaItem> = withContext(Dispatchers.IO) {
        items.map { item ->
            ensureActive()
            if (item.dateTaken > 0) {
                item
            } else {
                val time = runCatching { cached(item) }.getOrNull() ?: 0L
                if (time > 0) item.copy(dateTaken = time) else item
            }
        }
    }

    suspend fun enrich(items: List<MediaItem>): List<MediaItem> = withContext(Dispatchers.IO) {
        // Two coroutines share the index counter, and each index is taken by exactly one worker
        // through getAndIncrement, so they write distinct slots; untouched slots keep the original
        // item.
        val resolved = items.toTypedArray()
        val cursor = AtomicInteger()
        coroutineScope {
            // Two workers pull indices from the shared counter until the list is exhausted.
            repeat(2) {
                launch {
                    while (true) {
                        ensureActive()
                        val i = cursor.getAndIncrement()
                        if (i >= items.size) return@launch
                        val item = items[i]
                        if (item.dateTaken > 0) continue
                        // A failure in resolve yields 0, leaving the item as is and writing no
                        // row.
                        val time = runCatching { resolve(item) }.getOrDefault(0L)
                        if (time > 0) resolved[i] = item.copy(dateTaken = time)
                    }
                }
            }
        }
        resolved.toList()
    }

    private fun cached(item: MediaItem): Long? {
        readableDatabase.query(
            "dates",
            arrayOf("size", "modified", "captured"),
            "uri = ?",
            arrayOf(item.uri.toString()),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Example: a row saved with size 2048 is ignored once the item reports size 4096, and
            // null is returned.
            return cursor.takeIf { it.getLong(0) == item.size && it.getLong(1) == item.dateModified }?.getLong(2)
        }
    }

    private fun resolve(item: MediaItem): Long {
        // A stored zero is returned here too, so an item with no readable date is not read again
        // until its size or modification time changes.
        cached(item)?.let { return it }
        val time = if (item.type == MediaType.PHOTO) {
            // A null stream returns 0 without writing a row, so the item is tried again next time.
            val stream = context.contentResolver.openInputStream(item.uri) ?: return 0L
            stream.use { input ->
                val exif = ExifInterface(input)
                // Uses the digitized time when the original time gives no positive value.
                MediaCaptureDate.exif(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL), exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL))
                    .takeIf { it > 0 }
                    ?: MediaCaptureDate.exif(exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED), exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_DIGITIZED))
            }
        } else {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, item.uri)
                MediaCaptureDate.video(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE))
            } finally {
                retriever.release()
            }
        }
        // Zero results are stored as well; CONFLICT_REPLACE overwrites the outdated row for the
        // same URI.
        writableDatabase.insertWithOnConflict(
            "dates",
            null,
            ContentValues().apply {
                put("uri", item.uri.toString())
                put("size", item.size)
                put("modified", item.dateModified)
                put("captured", time)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return time
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile
        private var instance: MediaCaptureDateCache? = null

        fun get(context: Context): MediaCaptureDateCache =
            instance ?: synchronized(this) {
                instance ?: MediaCaptureDateCache(context.applicationContext).also { instance = it }
            }
    }
}
