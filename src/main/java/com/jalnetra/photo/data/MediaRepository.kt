/*
 * Loads photo and video entries from the device MediaStore into MediaItem lists, running all
 * resolver work on the IO dispatcher. scan queries both external collections, logs each query's
 * status and timing, and records environment snapshots before and after the queries. It returns
 * whatever the capture-date cache's applyCached step yields, sorted newest first by capturedAt.
 * scanFolder runs the same row mapping limited to one relative folder, and resolveCaptureDates
 * sends items through the cache's enrich step. Every path converts rows through the private query
 * method, which adapts its column list to the API level and media type.
 */
package com.jalnetra.photo.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.diagnostics.MemoryDiagnostics
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.ScreenshotDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no state besides the Context, so each call runs fresh resolver queries and calls can be
 * made independently.
 */
class MediaRepository(private val context: Context) {
    /**
     * A failed query or a null cursor never throws here; that media type simply contributes
     * nothing, and the completeness flag passed to diagnostics records that the list is partial.
     */
    suspend fun scan(
        origin: String = "unspecified",
        diagnosticId: String = AppLogger.newActionId("scan")
    ): List<MediaItem> {
        val items = withContext(Dispatchers.IO) {
            MemoryDiagnostics.scan(diagnosticId, origin) {
                MediaScanDiagnostics.environment(context, diagnosticId, "before")
                // Captured and cleared by observedQuery, then read once after both queries have
                // run, so it reports false if either collection failed or returned no cursor.
                var allObservedQueriesCompleted = true

                fun observedQuery(
                    type: MediaType,
                    collection: Uri
                ): List<MediaItem> {
                    val startedAt = SystemClock.elapsedRealtime()
                    // Set through the onCursor callback: true once the resolver hands back a
                    // cursor, false when it returns null. If an exception is thrown before the
                    // resolver returns, it stays false.
                    var cursorOpened = false
                    // Exceptions from the resolver or from missing required columns are caught
                    // here, so a photo failure does not stop the video query.
                    val result = runCatching {
                        query(collection, type, onCursor = { cursorOpened = it })
                    }
                    if (result.isFailure || !cursorOpened) {
                        allObservedQueriesCompleted = false
                    }
                    // Failure is checked first, so an exception raised after the cursor opened is
                    // logged as failure rather than success.
                    val status = when {
                        result.isFailure -> "failure"
                        !cursorOpened -> "null_cursor"
                        else -> "success"
                    }
                    // On failure the count field is null and the error field carries only the
                    // exception's simple class name.
                    AppLogger.event(
                        scope = "Scan",
                        event = "media_query",
                        status = status,
                        trace = diagnosticId,
                        fields = mapOf(
                            "origin" to origin,
                            "type" to type.name,
                            "count" to result.getOrNull()?.size,
                            "durationMs" to
                                SystemClock.elapsedRealtime() - startedAt,
                            "error" to result.exceptionOrNull()
                                ?.javaClass
                                ?.simpleName
                        )
                    )
                    // Failure yields an empty list, and a null cursor already produces one, so
                    // callers always get a list.
                    return result.getOrDefault(emptyList())
                }

                val photos = observedQuery(
                    MediaType.PHOTO,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                val videos = observedQuery(
                    MediaType.VIDEO,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                )
                // Photos come before videos here, but that order is replaced by the final sort.
                val combined = photos + videos
                // Taken after both queries, so the before and after snapshots bracket the resolver
                // work.
                MediaScanDiagnostics.environment(context, diagnosticId, "after")
                MediaScanDiagnostics.observed(
                    context = context,
                    id = diagnosticId,
                    origin = origin,
                    items = combined,
                    complete = allObservedQueriesCompleted
                )
                // The value of applyCached is the result of the whole IO block.
                val captureDateCache = MediaCaptureDateCache.get(context)
                captureDateCache.applyCached(combined)
            }
        }
        // Sorting happens back on the caller's dispatcher. sortedByDescending is stable, so items
        // with equal capturedAt keep their order from the block's result.
        return items.sortedByDescending { it.capturedAt }
    }

    /**
     * Unlike scan, this path writes no log events and sends no diagnostics, and query failures are
     * silently turned into empty lists.
     */
    suspend fun scanFolder(relativePath: String): List<MediaItem> {
        val items = withContext(Dispatchers.IO) {
            // The selection filters on RELATIVE_PATH, which is only queried from Q onward, so
            // older versions get an empty result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return@withContext emptyList()
            }
            // Example: " \DCIM\Camera\ " becomes "DCIM/Camera". An input made only of spaces or
            // slashes ends blank and returns an empty list.
            val normalized = relativePath.trim()
                .replace('\\', '/')
                .trim('/')
                .takeIf { it.isNotBlank() }
                ?: return@withContext emptyList()
            // MediaStore stores RELATIVE_PATH with a trailing slash. Because the match is by
            // equality, "DCIM/Camera/" does not match items in "DCIM/Camera/Sub/".
            val argument = "$normalized/"
            val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
            // Each type is wrapped separately, so a video failure still returns the photos.
            val photos = runCatching {
                queryPhotos(
                    selection = selection,
                    selectionArgs = arrayOf(argument)
                )
            }.getOrDefault(emptyList())
            val videos = runCatching {
                queryVideos(
                    selection = selection,
                    selectionArgs = arrayOf(argument)
                )
            }.getOrDefault(emptyList())
            val captureDateCache = MediaCaptureDateCache.get(context)
            captureDateCache.applyCached(photos + videos)
        }
        return items.sortedByDescending { it.capturedAt }
    }

    /**
     * Returns the enriched items in the same newest-first capturedAt order that scan and
     * scanFolder use.
     */
    suspend fun resolveCaptureDates(items: List<MediaItem>): List<MediaItem> {
        val cache = MediaCaptureDateCache.get(context)
        return cache.enrich(items).sortedByDescending { it.capturedAt }
    }

    private fun queryPhotos(
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): List<MediaItem> {
        return query(
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            type = MediaType.PHOTO,
            selection = selection,
            selectionArgs = selectionArgs
        )
    }

    private fun queryVideos(
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): List<MediaItem> {
        return query(
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            type = MediaType.VIDEO,
            selection = selection,
            selectionArgs = selectionArgs
        )
    }

    /**
     * Returns an empty list when the resolver gives no cursor, and reports that case through
     * onCursor. Exceptions from column lookups or reads propagate to the caller.
     */
    private fun query(
        uri: Uri,
        type: MediaType,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        onCursor: ((Boolean) -> Unit)? = null
    ): List<MediaItem> {
        val result = mutableListOf<MediaItem>()
        val columns = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.WIDTH)
            add(MediaStore.MediaColumns.HEIGHT)
            // The RELATIVE_PATH column does not exist before Q; the reader looks it up with
            // getColumnIndex and falls back to an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            // The images table has had ORIENTATION on every version; the video table only from Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || type == MediaType.PHOTO) {
                add(MediaStore.MediaColumns.ORIENTATION)
            }
            if (type == MediaType.VIDEO) {
                add(MediaStore.Video.Media.DURATION)
            }
            // The image DATE_TAKEN constant is requested for both tables; the reader tolerates its
            // absence through getColumnIndex.
            add(MediaStore.Images.ImageColumns.DATE_TAKEN)
            // IS_FAVORITE exists only from R, matching the guarded lookup of favoriteCol below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(MediaStore.Images.ImageColumns.IS_FAVORITE)
            }
        }.toTypedArray()

        context.contentResolver.query(
            uri,
            columns,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            onCursor?.invoke(true)
            // Columns requested on every version use getColumnIndexOrThrow. Version-dependent ones
            // use getColumnIndex, which returns -1 when absent, and each read is guarded by a
            // check for that.
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val modifiedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val widthCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
            val heightCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
            val relativePathCol = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            val durationCol = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
            val captureDateCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
            val orientationCol = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION)
            val favoriteCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cursor.getColumnIndex(MediaStore.Images.ImageColumns.IS_FAVORITE)
            } else -1
            // Read once per query; screenshot detection compares each photo's size against the
            // screen's pixel dimensions.
            val displayMetrics = context.resources.displayMetrics

            while (cursor.moveToNext()) {
                // Null strings become empty so that MediaItem and ScreenshotDetector never receive
                // null.
                val displayName = cursor.getString(nameCol).orEmpty()
                val relativePath =
                    if (relativePathCol >= 0) cursor.getString(relativePathCol).orEmpty() else ""
                val width = cursor.getInt(widthCol)
                val height = cursor.getInt(heightCol)
                val id = cursor.getLong(idCol)
                // DATE_ADDED and DATE_MODIFIED are in seconds and are multiplied to milliseconds,
                // e.g. 1700000000 becomes 1700000000000. Only photos are checked for screenshots;
                // videos are always false.
                result += MediaItem(
                    id = id,
                    uri = ContentUris.withAppendedId(uri, cursor.getLong(idCol)),
                    name = displayName,
                    type = type,
                    added = cursor.getLong(dateCol) * 1_000,
                    size = cursor.getLong(sizeCol),
                    width = width,
                    height = height,
                    durationMs = if (durationCol < 0) 0L else cursor.getLong(durationCol),
                    mimeType = cursor.getString(mimeCol).orEmpty(),
                    isScreenshot = type == MediaType.PHOTO && ScreenshotDetector.isScreenshot(
                        displayName = displayName,
                        relativePath = relativePath,
                        width = width,
                        height = height,
                        screenWidth = displayMetrics.widthPixels,
                        screenHeight = displayMetrics.heightPixels
                    ),
                    relativePath = relativePath,
                    dateModified = cursor.getLong(modifiedCol) * 1_000,
                    dateTaken = if (captureDateCol >= 0) {
                        // A missing DATE_TAKEN column or a value of 0 or less leaves dateTaken at
                        // 0.
                        epochMillis(cursor.getLong(captureDateCol))
                    } else 0L,
                    isFavorite =
                        favoriteCol >= 0 && cursor.getInt(favoriteCol) == 1,
                    orientation =
                        if (orientationCol >= 0) cursor.getInt(orientationCol) else 0
                )
            }
        } ?: run {
            // A null cursor leaves the result empty; the callback lets scan tell this apart from a
            // table with no rows.
            onCursor?.invoke(false)
        }
        return result
    }

    // Values below 10^12 are taken as seconds and converted to milliseconds.
    private fun epochMillis(timestamp: Long): Long {
        // Zero or negative values, including a missing date, map to 0.
        if (timestamp <= 0L) return 0L
        // Example: 1600000000 is below the threshold and becomes 1600000000000, while
        // 1600000000000 is returned unchanged.
        return if (timestamp < 1_000_000_000_000L) timestamp * 1_000 else timestamp
    }
}
