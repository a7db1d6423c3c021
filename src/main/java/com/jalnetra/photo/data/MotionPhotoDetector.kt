/*
 * Finds the video half of a motion photo. resolve tries four sources in order: a short matching
 * video in the caller's catalog, MediaStore Video and Files queries in the same folder, and an MP4
 * embedded in the photo bytes, which is copied into a cache file. Results are memoized in hits and
 * misses under a uri|size|dateModified key that detectionState also reads, so an edited file gets
 * a new key. analysisDetectionState repeats the queries and the byte analysis but writes nothing.
 * Byte analysis reads the head and tail for markers, offset tags and ftyp boxes, and scans the
 * whole file only for HEIC or named live photos.
 */
package com.jalnetra.photo.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Converts only I/O and security failures into a render-time fallback; any other
 * exception propagates.
 */
internal inline fun <T> attemptMotionPhotoRead(block: () -> T): MotionPhotoReadResult<T> = try {
    // Wrapping the value in Success lets a caller tell a legitimately null result apart from a
    // failed read.
    MotionPhotoReadResult.Success(block())
} catch (error: IOException) {
    MotionPhotoReadResult.Unavailable(error)
} catch (error: SecurityException) {
    MotionPhotoReadResult.Unavailable(error)
}

/**
 * Resolves the video part of motion photos: a sidecar video next to the still
 * (from the catalog or MediaStore), or an MP4 embedded in the photo file, which
 * is copied into the cache.
 */
object MotionPhotoDetector {

    /** Resolved sources keyed by `uri|size|dateModified`. */
    internal val hits = ConcurrentHashMap<String, MotionPhotoSource>()
    /**
     * Keys (`uri|size|dateModified`) of photos already known to have no motion video.
     */
    internal val misses = ConcurrentHashMap.newKeySet<String>()

    private val VIDEO_EXTENSIONS = setOf("", "", "", "", "")

    /**
     * The first match of this pattern in a file name is compared between still and video, and
     * querySidecar also puts it in a LIKE pattern.
     */
    private val TIMESTAMP =
        Regex("")

    /**
     * Byte analysis reads at most the first 512 KiB and the last 2 MiB; when a file is under 2
     * MiB, the tail covers the whole file and overlaps the head.
     */
    private const val HEAD_BYTES = 512 * 1024
    private const val TAIL_BYTES = 2 * 1024 * 1024
    /**
     * Sidecar videos longer than 8 seconds are rejected, and findSidecar ranks videos of unknown
     * duration as if they were this long.
     */
    private const val LIVE_VIDEO_MAX_MS = 8_000L

    /**
     * These are compared against the four bytes that follow an "ftyp" box type when judging
     * whether a box starts an MP4.
     */
    private val MP4_BRANDS = setOf("", "", "isom", "iso5", "", "iso6", "dash")

    /**
     * Offset of the embedded video, counted back from the end of the file.
     */
    internal val MICRO_VIDEO_OFFSET = Regex("""(?:GCamera:|Camera:)?MicroVideoOffset[^0-9]{0,8}(\d{2,})""")
    /**
     * After Semantic="MotionPhoto", this lazily finds the first "Length" within 240 characters,
     * allows up to 12 non-digits, and captures at least two digits as the embedded video's byte
     * length.
     */
    private val MOTION_ITEM_LENGTH = Regex("""Semantic="MotionPhoto"[\s\S]{0,240}?Length[^0-9]{0,12}(\d{2,})""")

    /**
     * Each entry is a plain substring test against the head and tail text; any single hit counts
     * as a marker.
     */
    internal val MOTION_MARKERS =
        listOf(
            "GCamera:MotionPhoto=\"1\"",
            "Camera:MotionPhoto=\"1\"",
            "MotionPhoto=\"1\"",
            "GCamera:MicroVideo=\"1\"",
            "Camera:MicroVideo=\"1\"",
            "MicroVideo=\"1\"",
            "GCamera:MicroVideoOffset",
            "Camera:MicroVideoOffset",
            "MotionPhoto_Data",
            "MotionPhotoVersion",
            "Item:Semantic=\"MotionPhoto\"",
            "livePhoto",
            "LivePhoto",
            "MiCamera:XMPMeta",
            "",
            // Oppo / OnePlus markers
            "oppo:motion",
            "oppo:LivePhoto",
            "oplus:MotionPhoto",
            "oplus:LivePhoto",
            // vivo markers
            "vivo:MotionPhoto",
            "vivo:MicroVideo",
            "vivo:VideoOffset",
            // Huawei / Honor markers
            "HwCamera:MotionPhoto",
            "HwCamera:LivePhoto",
            "",
            "honor:LivePhoto",
            "hncamera:MotionPhoto",
        )

    /**
     * This goes through resolve, so it may write a cache file, and it returns false both when the
     * photo has no video and when a read failed.
     */
    suspend fun isMotionPhoto(
        context: Context,
        item: MediaItem,
        catalog: List<MediaItem> = emptyList(),
    ): Boolean = resolve(context, item, catalog) != null

    /** Tri-state: true when a source resolves, false when known not to be a motion photo, null when unknown. */
    suspend fun detectionState(
        context: Context,
        item: MediaItem,
        catalog: List<MediaItem> = emptyList(),
    ): Boolean? {
        // Non-photos and non-candidates are a definite false without touching the file.
        if (item.type != MediaType.PHOTO || !item.isMotionPhotoCandidate()) return false
        // An unreadable photo gives "unknown" rather than false, and resolve is not attempted.
        if (!MediaAccess.canOpen(context, item.uri)) return null
        if (resolve(context, item, catalog) != null) return true
        // The key must match resolve's, because resolve adds to misses only when every source was
        // checked without an I/O or security error; after a failed read, the key is absent and the
        // result stays null.
        val key = "${item.uri}|${item.size}|${item.dateModified}"
        return if (misses.contains(key)) false else null
    }

    /**
     * Checks for a motion photo without writing files: MediaStore sidecar queries,
     * then byte analysis of the file. Returns false for non-candidates and null
     * when the file can't be read.
     */
    suspend fun analysisDetectionState(
        context: Context,
        item: MediaItem,
    ): Boolean? = withContext(Dispatchers.IO) {
        // Unlike resolve, this bypasses the hits and misses caches and never records into them.
        if (item.type != MediaType.PHOTO || !item.isMotionPhotoCandidate()) return@withContext false
        try {
            // 1. MediaStore sidecar query.
            if (querySidecar(context, item)?.takeIfOpen(context) != null) return@withContext true
            if (queryFilesSidecar(context, item)?.takeIfOpen(context) != null) return@withContext true

            // 2. Byte analysis of head and tail.
            val descriptor = context.contentResolver.openFileDescriptor(item.uri, "r")
                ?: return@withContext null
            descriptor.use { parcel ->
                FileInputStream(parcel.fileDescriptor).channel.use { channel ->
                    val size = channel.size().takeIf { it > 16 } ?: item.size
                    // Files under 64 bytes are treated as having no embedded video.
                    if (size < 64) return@use false

                    val headLength = minOf(size, HEAD_BYTES.toLong()).toInt()
                    val headBytes = readSection(channel, 0, headLength)
                    // For example, with size 3,000,000 the tail starts at 902,848 and is 2,097,152
                    // bytes long; with size 1,000,000 it starts at 0.
                    val tailStart = (size - TAIL_BYTES).coerceAtLeast(0)
                    val tailBytes = readSection(channel, tailStart, (size - tailStart).toInt())

                    // Combined ASCII view for marker scanning.
                    val combined = String(headBytes + tailBytes, Charsets.ISO_8859_1)

                    val hasNamedSignal = item.name.isNamedLivePhoto()
                    // A JPEG whose tail has "ftyp" at index 4 or later counts as marked even
                    // without XMP text.
                    val hasMarker = hasNamedSignal ||
                        MOTION_MARKERS.any(combined::contains) ||
                        MICRO_VIDEO_OFFSET.containsMatchIn(combined) ||
                        (headBytes.looksLikeJpeg() && indexOfAscii(tailBytes, "ftyp") >= 4)

                    // The offset comes first from metadata tags, then from the last MP4 ftyp box
                    // in the tail, and last from a full-file scan allowed only for marked HEIC or
                    // named live photos.
                    val hasOffset =
                        parseMicroVideoOffset(combined, size)
                            ?: findLastMp4Offset(tailBytes, tailStart)
                            ?: ((headBytes.looksLikeHeic() || hasNamedSignal) && hasMarker)
                                .let { needScan ->
                                    if (!needScan) {
                                        null
                                    } else {
                                        // Full-file scan for HEIC or named live photos.
                                        findMp4OffsetInFile(channel, size)
                                    }
                                }

                    // For example, with size 4,000,000 and a MicroVideoOffset of 1,000,000, the
                    // offset is 3,000,000 and 1,000,000 bytes remain, so the result is true. Fewer
                    // than 32 trailing bytes gives false.
                    hasOffset?.let { offset -> offset > 0L && (size - offset) >= 32L } == true
                }
            }
        } catch (_: IOException) {
            // A failed read reports "unknown" instead of false.
            null
        } catch (_: SecurityException) {
            null
        }
    }

    internal suspend fun resolve(
        context: Context,
        item: MediaItem,
        catalog: List<MediaItem> = emptyList(),
    ): MotionPhotoSource? {
        if (item.type != MediaType.PHOTO || !item.isMotionPhotoCandidate()) return null

        // Size and dateModified are part of the key, so a rewritten file misses stale entries.
        val key = "${item.uri}|${item.size}|${item.dateModified}"

        return withContext(Dispatchers.IO) {
            // A cached source is reused only while its video can still be opened; otherwise it is
            // dropped and resolution runs again.
            hits[key]?.also { cached ->
                if (MediaAccess.canOpen(context, cached.videoUri)) return@withContext cached
                // The two-argument remove deletes the entry only if it still holds this exact
                // source, so a value stored by another thread in the meantime survives.
                hits.remove(key, cached)
                AppLogger.event(
                    module = "MotionPhoto",
                    action = "cached_source",
                    result = "stale",
                    attributes = mapOf("uri" to item.uri.toString(), "videoUri" to cached.videoUri.toString()),
                )
            }
            // Known misses return without any queries or file reads.
            if (key in misses) return@withContext null

            // The sources are tried in a fixed order: the catalog, MediaStore Video, MediaStore
            // Files, and then embedded extraction. Only the last one reads the photo and may write
            // a cache file.
            val found = when (
                val read = try {
                    MotionPhotoReadResult.Success(
                        findSidecar(item, catalog)?.takeIfOpen(context)
                            ?: querySidecar(context, item)?.takeIfOpen(context)
                            // MediaStore.Video 查不到时，再查 Files 索引。
                            ?: queryFilesSidecar(context, item)?.takeIfOpen(context)
                            ?: extractEmbeddedVideo(context, item),
                    )
                } catch (error: IOException) {
                    MotionPhotoReadResult.Unavailable(error)
                } catch (error: SecurityException) {
                    MotionPhotoReadResult.Unavailable(error)
                }
            ) {
                is MotionPhotoReadResult.Success -> read.value
                is MotionPhotoReadResult.Unavailable -> {
                    // A failed read is logged but not added to misses, so a later call tries
                    // again.
                    logUnavailableSource(item, read.error)
                    return@withContext null
                }
            } ?: run {
                // This point is reached only when every source completed and none matched.
                misses.add(key)
                return@withContext null
            }

            hits[key] = found
            found
        }
    }

    private fun MotionPhotoSource.takeIfOpen(context: Context): MotionPhotoSource? =
        takeIf { MediaAccess.canOpen(context, videoUri) }

    private fun logUnavailableSource(item: MediaItem, error: Exception) {
        AppLogger.event(
            module = "MotionPhoto",
            action = "source_read",
            result = "skipped",
            attributes = mapOf(
                "uri" to item.uri.toString(),
                "error" to error.javaClass.simpleName,
                "message" to error.message.orEmpty(),
            ),
        )
    }

    private fun findSidecar(
        item: MediaItem,
        catalog: List<MediaItem>,
    ): MotionPhotoSource? =
        catalog.asSequence()
            .filter { it.type == MediaType.VIDEO }
            .filter {
                // Folders are compared ignoring case.
                it.relativePath.trimEnd(*charArrayOf()).lowercase() ==
                    item.relativePath.trimEnd(*charArrayOf()).lowercase()
            }
            .filter { video -> videoNameMatchesStill(item.name, video.name) }
            .filter { it.durationMs == 0L || it.durationMs <= LIVE_VIDEO_MAX_MS }
            .minByOrNull { if (it.durationMs > 0) it.durationMs else LIVE_VIDEO_MAX_MS }
            ?.let { video ->
                MotionPhotoSource(video.uri, isStandalone = true)
            }

    private fun querySidecar(
        context: Context,
        item: MediaItem,
    ): MotionPhotoSource? {
        // Backslashes become slashes, and a blank folder skips the query entirely.
        val folder = item.relativePath.trim().replace('\\', '/')
            .takeIf(String::isNotBlank) ?: return null
        val baseName = item.name.substringBeforeLast('.', item.name)
        val timestamp = TIMESTAMP.find(item.name)?.value
        // For example, a name without a timestamp match, "IMG_1.jpg", gives the pattern "IMG_1.%".
        val nameLike = if (timestamp != null) "%$timestamp%" else "$baseName.%"
        val normalizedFolder = folder.let { if (it.endsWith("/")) it else "$it/" }
        // The lookup first uses the folder terminated with a slash.
        return querySidecarInPath(context, item, normalizedFolder, nameLike)
            ?: querySidecarInPath(context, item, normalizedFolder.trimEnd(*charArrayOf()), nameLike)
    }

    private fun querySidecarInPath(
        context: Context,
        item: MediaItem,
        folder: String,
        nameLike: String,
    ): MotionPhotoSource? = runCatching {
        // Rows come back shortest first, so the first row that passes the checks is the shortest
        // acceptable video.
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                "",
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
            ),
            "${MediaStore.Video.Media.RELATIVE_PATH} = ? AND " +
                "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ?",
            arrayOf(folder, nameLike),
            "${MediaStore.Video.Media.DURATION} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow("")
            val nameCol = cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.DISPLAY_NAME,
            )
            val durationCol = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
            var found: MotionPhotoSource? = null
            while (cursor.moveToNext()) {
                val displayName = cursor.getString(nameCol).orEmpty()
                // When the cursor has no duration column, the duration counts as 0 and passes the
                // cap.
                val duration = if (durationCol >= 0) cursor.getLong(durationCol) else 0L
                // The LIKE filter is loose, so each row is rechecked with the exact name and
                // timestamp rule.
                if (videoNameMatchesStill(item.name, displayName) &&
                    duration <= LIVE_VIDEO_MAX_MS
                ) {
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(idCol),
                    )
                    found = MotionPhotoSource(uri, isStandalone = true)
                    break
                }
            }
            found
        }
    }.getOrNull()

    private fun extractEmbeddedVideo(
        context: Context,
        item: MediaItem,
    ): MotionPhotoSource? {
        // Reads markers from the head and tail of the file; full-file scans only for HEIC or named live photos.
        context.contentResolver.openFileDescriptor(item.uri, "r")?.use { parcel ->
            FileInputStream(parcel.fileDescriptor).channel.use { channel ->
                val size = channel.size().takeIf { it > 16 } ?: item.size
                // Returning here leaves both use blocks, which closes the channel and the
                // descriptor.
                if (size < 64) return null
                val headLength = minOf(size, HEAD_BYTES.toLong()).toInt()
                val headBytes = readSection(channel, 0, headLength)
                val tailStart = (size - TAIL_BYTES).coerceAtLeast(0)
                val tailBytes = readSection(channel, tailStart, (size - tailStart).toInt())
                val metadataText = String(headBytes + tailBytes, Charsets.ISO_8859_1)
                val hasNamedSignal = item.name.isNamedLivePhoto()
                val hasMarker = hasNamedSignal ||
                    MOTION_MARKERS.any(metadataText::contains) ||
                    MICRO_VIDEO_OFFSET.containsMatchIn(metadataText) ||
                    (headBytes.looksLikeJpeg() && indexOfAscii(tailBytes, "ftyp") >= 4)
                // The offset chain matches analysisDetectionState: tags, then the tail ftyp, then
                // a full scan only for marked HEIC or named live photos.
                val offset = parseMicroVideoOffset(metadataText, size)
                    ?: findLastMp4Offset(tailBytes, tailStart)
                    ?: if ((headBytes.looksLikeHeic() || hasNamedSignal) && hasMarker) {
                        findMp4OffsetInFile(channel, size)
                    } else {
                        null
                    }
                // An offset inside the last 16 bytes is rejected; for example, with size
                // 1,000,000, 999,990 fails.
                if (offset == null || offset <= 0L || offset >= size - 16) {
                    // No usable offset: for a marked JPEG, fall back to the last MP4 signature in the tail.
                    if (!hasMarker || !headBytes.looksLikeJpeg()) return null
                    // This fallback applies only to marked JPEGs and takes the last MP4 ftyp box
                    // in the tail.
                    val lateOffset = findLastMp4Offset(tailBytes, tailStart) ?: return null
                    return writeExtractedVideo(
                        context = context,
                        item = item,
                        channel = channel,
                        start = lateOffset,
                        size = size,
                    )
                }
                return writeExtractedVideo(
                    context = context,
                    item = item,
                    channel = channel,
                    start = offset,
                    size = size,
                )
            }
        }
        // Reached when the resolver returns no descriptor.
        return null
    }

    private fun writeExtractedVideo(
        context: Context,
        item: MediaItem,
        channel: FileChannel,
        start: Long,
        size: Long,
    ): MotionPhotoSource? {
        val length = size - start
        // Fewer than 32 bytes from start to end of file is not treated as a video.
        if (length < 32) return null

        val root = File(context.cacheDir, "motion_photos").apply { mkdirs() }
        // Id, size and dateModified in the name give an edited photo a new cache file.
        val name =
            "${item.id}_${item.size}_${item.dateModified}" +
                ""
        val target = File(root, name)
        // An existing copy of exactly the expected length is reused without reading the photo
        // again.
        if (!target.exists() || target.length() != length) {
            target.outputStream().use { output ->
                val buffer = ByteBuffer.allocate(64 * 1024)
                channel.position(start)
                var remaining = length
                while (remaining > 0) {
                    buffer.clear()
                    // The last chunk is limited so that the copy stops at the computed length.
                    if (remaining < buffer.capacity()) buffer.limit(remaining.toInt())
                    val read = channel.read(buffer)
                    // The copy stops early at end of stream, so the written file can be shorter
                    // than length.
                    if (read <= 0) break
                    output.write(buffer.array(), 0, read)
                    remaining -= read
                }
            }
            // A copy shorter than 32 bytes is deleted and reported as no source.
            if (target.length() < 32) {
                target.delete()
                return null
            }
        }
        // isStandalone is false here because the Uri points at the cached copy rather than a
        // separate media item.
        return MotionPhotoSource(Uri.fromFile(target), isStandalone = false)
    }

    /**
     * Resolve the trailing MP4 offset from Motion Photo metadata.
     * Valid lengths must lie in `32 until fileSize`.
     * Example: MicroVideoOffset = 2846748 means the MP4 starts 2846748 bytes before EOF.
     */
    internal fun parseMicroVideoOffset(metadata: String, fileSize: Long): Long? {
        // For example, in a 5,000,000-byte file, MicroVideoOffset 1,200,000 gives a start of
        // 3,800,000. Values below 32 or at least the file size are ignored.
        val fromVendorTag = MICRO_VIDEO_OFFSET.find(metadata)
            ?.groupValues?.getOrNull(1)?.toLongOrNull()
            ?.takeIf { it in 32L..<fileSize }
            ?.let { fileSize - it }
        if (fromVendorTag != null) return fromVendorTag

        // This is consulted only when no usable MicroVideoOffset tag exists, and it uses the same
        // range rule and end-relative arithmetic.
        return MOTION_ITEM_LENGTH.find(metadata)
            ?.groupValues?.getOrNull(1)?.toLongOrNull()
            ?.takeIf { it in 32L..<fileSize }
            ?.let { fileSize - it }
    }

    /** Scan for the last ftyp box with an MP4-family brand and return the box start offset. */
    internal fun findLastMp4Offset(bytes: ByteArray, fileOffset: Long): Long? {
        var result: Long? = null
        var cursor = 0
        // The loop needs room for a box header of size, type and brand, which is 12 bytes from the
        // cursor.
        while (cursor + 12 <= bytes.size) {
            val ftyp = indexOfAscii(bytes, "ftyp", cursor)
            // A miss (-1) or a match too close to the start to hold the 4-byte size field ends the
            // scan.
            if (ftyp < 4) break
            val brandStart = ftyp + 4
            val brand = String(bytes.copyOfRange(brandStart, minOf(ftyp + 8, bytes.size)), Charsets.US_ASCII)
            if (brand in MP4_BRANDS) {
                // The box starts 4 bytes before "ftyp". For example, a match at index 1,204 in a
                // tail read from 3,000,000 gives 3,001,200. Later matches overwrite earlier ones.
                result = fileOffset + ftyp - 4
            }
            cursor = ftyp + 4
        }
        return result
    }

    /** Fallback scan through the file in overlapping 1MB windows, returning the first hit. */
    private fun findMp4OffsetInFile(channel: FileChannel, size: Long): Long? {
        // The scan steps 16 bytes short of the window size, so a header that straddles a boundary
        // lands whole in the next window.
        val window = 1024 * 1024
        // The scan starts at byte 32, so a box at the very start of the file is never reported.
        var start = 32L
        val step = window - 16L
        while (start < size) {
            val length = minOf(size - start, window.toLong()).toInt()
            val found = findLastMp4Offset(readSection(channel, start, length), start)
            // The first window with a hit wins, and within that window the last hit is taken.
            if (found != null) return found
            start += step
        }
        return null
    }

    private fun readSection(channel: FileChannel, position: Long, length: Int): ByteArray {
        if (length <= 0) return ByteArray(0)
        val buffer = ByteBuffer.allocate(length)
        channel.position(position)
        // The loop reads until the buffer is full or a read returns nothing, so near end of file
        // the array is shorter than length.
        while (buffer.hasRemaining() && channel.read(buffer) > 0) Unit
        return buffer.array().copyOf(buffer.position())
    }

    private fun indexOfAscii(bytes: ByteArray, value: String, start: Int = 0): Int {
        val needle = value.toByteArray(Charsets.US_ASCII)
        // An empty needle, or too few bytes after start, gives -1.
        if (needle.isEmpty() || bytes.size - start < needle.size) return -1
        for (index in start..(bytes.size - needle.size)) {
            // This is a naive byte-by-byte comparison at every position from start on.
            if (needle.indices.all { offset -> bytes[index + offset] == needle[offset] }) return index
        }
        return -1
    }

    /**
     * This checks the JPEG start-of-image marker FF D8.
     */
    private fun ByteArray.looksLikeJpeg(): Boolean =
        size >= 2 && this[0] == 0xFF.toByte() && this[1] == 0xD8.toByte()

    private fun ByteArray.looksLikeHeic(): Boolean {
        if (size < 12) return false
        // Bytes 4–7 of an ISO-BMFF file are the leading "ftyp" type, and bytes 8–11 are its major
        // brand.
        val brand = String(copyOfRange(8, 12), Charsets.US_ASCII)
        return brand in setOf("heic", "heix", "heif", "", "", "hevc")
    }

    internal fun MediaItem.isMotionPhotoCandidate(): Boolean {
        val normalizedMime = mimeType.lowercase()
        // Any of these MIME types qualifies; otherwise the file extension decides.
        val mimeCandidate =
            normalizedMime.startsWith("image/jpeg") ||
                normalizedMime == "image/jpg" ||
                normalizedMime.startsWith("image/heic") ||
                normalizedMime.startsWith("image/heif")
        if (mimeCandidate) return true

        // A name without a dot has an empty extension.
        return name.substringAfterLast('.', "")
            .lowercase() in setOf("jpg", "jpeg", "heic", "heif", "")
    }

    private fun videoNameMatchesStill(photoName: String, videoName: String): Boolean {
        val photoBase = photoName.substringBeforeLast('.', photoName)
        // Everything after the last dot is dropped; a name without a dot is kept whole.
        val videoBase = videoName.substringBeforeLast('.', videoName)
        val videoExt = videoName.substringAfterLast('.', "").lowercase()
        // The video's lowercased extension must be in VIDEO_EXTENSIONS before any name comparison.
        if (videoExt !in VIDEO_EXTENSIONS) return false
        // This accepts the same base name ignoring case, or a video named after the whole still
        // name plus its own extension.
        if (videoBase.equals(photoBase, ignoreCase = true) ||
            videoBase.equals(photoName, ignoreCase = true)
        ) {
            return true
        }
        // The timestamp rule needs a match in both names, and the matched texts must be equal.
        val photoStamp = TIMESTAMP.find(photoName)?.value ?: return false
        val videoStamp = TIMESTAMP.find(videoName)?.value ?: return false
        return photoStamp == videoStamp
    }

    internal fun String.isNamedLivePhoto(): Boolean {
        // Uppercasing makes the checks case-insensitive; for example, "img_live.jpg" contains
        // "_LIVE.".
        val normalized = uppercase()
        return normalized.startsWith("") ||
            normalized.startsWith("LIVE_") ||
            normalized.startsWith("") ||
            normalized.contains("_LIVE.") ||
            normalized.startsWith("LIVEPHOTO")
    }

    /**
     * 通过 Files.getContentUri("external") 查询同目录下的视频 sidecar；
     * 只接受与当前照片同名或同时间戳的文件，避免旁边散落视频被误判。
     */
    private fun queryFilesSidecar(
        context: Context,
        item: MediaItem,
    ): MotionPhotoSource? {
        // The folder is normalized as in querySidecar, and a blank path skips the query.
        val folder = item.relativePath.trim().replace('\\', '/')
            .takeIf(String::isNotBlank) ?: return null
        val base = item.name.substringBeforeLast('.', item.name)
        val names = listOf(base + "", base + "", base + "", base + "", base + "")
        val normalized = folder.let { if (it.endsWith("/")) it else "$it/" }
        // The slash-terminated folder is tried first.
        return queryFilesSidecarInPath(context, item, normalized, names)
            ?: queryFilesSidecarInPath(context, item, normalized.trimEnd(*charArrayOf()), names)
    }

    private fun queryFilesSidecarInPath(
        context: Context,
        item: MediaItem,
        folder: String,
        names: List<String>,
    ): MotionPhotoSource? = runCatching {
        // One placeholder per candidate name, so five names give "?,?,?,?,?". The folder is bound
        // first, then the names in order.
        val placeholders = names.joinToString(",") { "?" }
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf("", MediaStore.Files.FileColumns.DISPLAY_NAME),
            "${MediaStore.Files.FileColumns.RELATIVE_PATH} = ? AND " +
                "${MediaStore.Files.FileColumns.DISPLAY_NAME} IN ($placeholders)",
            (listOf(folder) + names).toTypedArray(),
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow("")
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            var found: MotionPhotoSource? = null
            while (cursor.moveToNext()) {
                val displayName = cursor.getString(nameCol).orEmpty()
                // Rows from the IN list still have to pass the extension and name rule before they
                // are accepted.
                if (videoNameMatchesStill(item.name, displayName)) {
                    // The Uri is built against the Files collection that the row came from.
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"),
                        cursor.getLong(idCol),
                    )
                    found = MotionPhotoSource(uri, isStandalone = true)
                    break
                }
            }
            found
        }
    }.getOrNull()
}
