/*
 * Stand-in for Android's media provider (the `media` authority behind MediaStore), which the
 * Robolectric host does not have. It serves the image and video files found under a folder (by
 * default the parent of the public DCIM/Pictures/Movies directories) as MediaStore rows:
 * query (any projection, selection and sort over the MediaStore column names), getType (the row's MIME
 * type), openFile, the typed open of loadThumbnail (ffmpeg scales the image, or takes a video's first
 * frame, to fit the asked size), insert of
 * RELATIVE_PATH + DISPLAY_NAME (creates the empty file), update of
 * RELATIVE_PATH / DISPLAY_NAME (moves the file; a file without its owner-write bit stands for
 * another app's item and throws SecurityException until the user's grant makes it writable),
 * delete (removes the file), and the call()
 * behind MediaStore.createDeleteRequest / createWriteRequest (a PendingIntent carrying the URIs).
 * Rows are read from disk on every call, so a folder renamed on disk shows under its new path.
 * Sizes, dates, orientation and durations come from the files themselves (EXIF, MP4 boxes).
 *
 * Register: Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
 */
package com.android.providers.media

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission

class MediaProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_key TEXT UNIQUE, _data TEXT, " +
                "_display_name TEXT, relative_path TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, " +
                "mime_type TEXT, media_type INTEGER, width INTEGER, height INTEGER, orientation INTEGER, " +
                "duration INTEGER, datetaken INTEGER, is_favorite INTEGER DEFAULT 0)"
        )
    }

    override fun onCreate() = true

    @Synchronized
    override fun getType(uri: Uri): String? =
        if (uri.lastPathSegment?.toLongOrNull() == null) null else rows(uri, null, null).firstOrNull()?.let { MIME[it.second.extension.lowercase()] }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = values?.getAsString("relative_path") ?: return null
        val name = values.getAsString("_display_name") ?: return null
        checkPrimaryDirectory(path, if (uri.pathSegments.getOrNull(1) == "video") 3 else 1, uri)
        val file = File(root(), path.trim('/') + "/" + name).apply { parentFile!!.mkdirs(); createNewFile() }
        sync()
        val id = db.query("files", arrayOf("_id"), "_data = ?", arrayOf(file.path), null, null, null).use { if (it.moveToFirst()) it.getLong(0) else return null }
        notifyChange(uri)
        return Uri.withAppendedPath(uri, id.toString())
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        sync()
        val (where, whereArgs) = scope(uri, selection, args)
        return db.query("files", projection, where, whereArgs, null, null, sort)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val path = values?.getAsString("relative_path")
        val name = values?.getAsString("_display_name")
        var count = 0
        rows(uri, selection, args).forEach { (id, file, type) ->
            if (path != null) checkPrimaryDirectory(path, type, uri)
            if (PosixFilePermission.OWNER_WRITE !in Files.getPosixFilePermissions(file.toPath())) throw SecurityException("$uri belongs to another app")
            val relative = path?.trim('/')?.plus("/") ?: relativePath(file.parentFile!!)
            val target = File(root(), relative + (name ?: file.name))
            target.parentFile!!.mkdirs()
            if (target != file && !file.renameTo(target)) return@forEach
            db.execSQL("UPDATE files SET _data = ?, relative_path = ?, _display_name = ? WHERE _id = ?",
                arrayOf(target.path, relative, target.name, id))
            count++
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val removed = rows(uri, selection, args).count { (id, file) ->
            file.delete().also { if (it) db.delete("files", "_id = ?", arrayOf(id.toString())) }
        }
        if (removed > 0) notifyChange(uri)
        return removed
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = rows(uri, null, null).firstOrNull()?.second ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * ContentResolver.loadThumbnail asks for an image type with EXTRA_SIZE: the machine's ffmpeg scales the
     * image (or a video's first frame) to fit that size, never enlarging it, into a PNG. Other typed
     * opens go the default way (getType, then openFile).
     */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor? {
        @Suppress("DEPRECATION")
        val size = opts?.getParcelable<Point>(ContentResolver.EXTRA_SIZE)
        if (size == null || !mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
        val file = synchronized(this) { rows(uri, null, null) }.firstOrNull()?.second ?: throw FileNotFoundException(uri.toString())
        val thumbnail = File.createTempFile("thumbnail", ".png", context!!.cacheDir)
        try {
            val ffmpeg = ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-i", file.path, "-frames:v", "1",
                "-vf", "scale=w='min(iw,${size.x})':h='min(ih,${size.y})':force_original_aspect_ratio=decrease", thumbnail.path)
                .redirectErrorStream(true).start()
            val error = ffmpeg.inputStream.bufferedReader().readText()
            if (ffmpeg.waitFor() != 0) throw FileNotFoundException("No thumbnail for $uri: $error")
            return AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
        } finally {
            thumbnail.delete()
        }
    }

    /** createDeleteRequest / createWriteRequest / createTrashRequest / createFavoriteRequest. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (!method.startsWith("create_") || !method.endsWith("_request")) return null
        @Suppress("DEPRECATION")
        val clip = extras?.getParcelable<ClipData>("clip_data") ?: throw IllegalArgumentException("No URIs")
        (0 until clip.itemCount).map { clip.getItemAt(it).uri }.forEach { item ->
            require(item.authority == "media" && item.lastPathSegment?.toLongOrNull() != null) {
                "All requested items must be referenced by specific ID"
            }
        }
        val intent = Intent(method).setPackage(context!!.packageName).apply { clipData = clip }
        // A new PendingIntent per request, as the system gives: an equal intent would otherwise get the first request's URIs back.
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, method.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT))
        }
    }

    private fun notifyChange(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    /** Media type and id selection implied by the URI, joined to the caller's selection. */
    private fun scope(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val segments = uri.pathSegments
        val clauses = listOfNotNull(
            when (segments.getOrNull(1)) { "images" -> "media_type = 1"; "video" -> "media_type = 3"; else -> null },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" },
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
        )
        return clauses.joinToString(" AND ").ifEmpty { null } to args
    }

    private fun rows(uri: Uri, selection: String?, args: Array<String>?): List<Triple<Long, File, Int>> {
        sync()
        val (where, whereArgs) = scope(uri, selection, args)
        return db.query("files", arrayOf("_id", "_data", "media_type"), where, whereArgs, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getLong(0), File(c.getString(1)), c.getInt(2)) else null }.toList()
        }
    }

    private fun checkPrimaryDirectory(path: String, type: Int, uri: Uri) {
        val allowed = if (type == 3) listOf("DCIM", "Movies", "Pictures") else listOf("DCIM", "Pictures")
        val primary = path.trim('/').substringBefore('/')
        require(allowed.any { it.equals(primary, ignoreCase = true) }) {
            "Primary directory $primary not allowed for $uri; allowed directories are $allowed"
        }
    }

    private fun root(): File = root ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!

    private fun relativePath(dir: File): String = dir.relativeTo(root()).invariantSeparatorsPath.trim('/') + "/"

    /** Brings the table in line with the files on disk; a moved file keeps its id (same file key). */
    private fun sync() {
        val seen = mutableSetOf<String>()
        root().walkTopDown().onEnter { !it.name.startsWith(".") }.filter { it.isFile }.forEach { file ->
            val type = MIME[file.extension.lowercase()] ?: return@forEach
            val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            val key = (attrs.fileKey() ?: file.path).toString()
            seen += key
            val values = ContentValues().apply {
                put("file_key", key); put("_data", file.path); put("_display_name", file.name)
                put("relative_path", relativePath(file.parentFile!!)); put("_size", file.length())
                put("date_added", attrs.creationTime().toMillis() / 1000); put("date_modified", file.lastModified() / 1000)
                put("mime_type", type); put("media_type", if (type.startsWith("video/")) 3 else 1)
            }
            val row = db.query("files", arrayOf("_size", "date_modified"), "file_key = ?", arrayOf(key), null, null, null).use {
                if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null
            }
            if (row != file.length() to file.lastModified() / 1000) {
                if (type.startsWith("video/")) videoInfo(file, values) else imageInfo(file, values)
            }
            if (row == null) db.insert("files", null, values) else db.update("files", values, "file_key = ?", arrayOf(key))
        }
        db.query("files", arrayOf("file_key"), null, null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.filter { it !in seen }.toList()
        }.forEach { db.delete("files", "file_key = ?", arrayOf(it)) }
    }

    private fun imageInfo(file: File, values: ContentValues) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        values.put("width", bounds.outWidth.coerceAtLeast(0)); values.put("height", bounds.outHeight.coerceAtLeast(0))
        runCatching { ExifInterface(file) }.getOrNull()?.let { exif ->
            values.put("orientation", exif.rotationDegrees)
            exif.dateTimeOriginal?.let { values.put("datetaken", it) }
        }
    }

    /** Duration and capture time from the MP4 movie header, frame size from the first visual track header. */
    private fun videoInfo(file: File, values: ContentValues) = runCatching {
        RandomAccessFile(file, "r").use { f ->
            fun walk(start: Long, end: Long) {
                var pos = start
                while (pos + 8 <= end) {
                    f.seek(pos)
                    var size = f.readInt().toLong() and 0xffffffffL
                    val type = ByteArray(4).also(f::readFully).toString(Charsets.US_ASCII)
                    val header = if (size == 1L) 16 else 8
                    if (size == 1L) size = f.readLong() else if (size == 0L) size = end - pos
                    if (size < header) return
                    when (type) {
                        "moov", "trak" -> walk(pos + header, pos + size)
                        "mvhd" -> {
                            val v1 = f.readInt() ushr 24 == 1
                            val created = if (v1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                            if (v1) f.readLong() else f.readInt()
                            val scale = f.readInt().toLong()
                            val length = if (v1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                            if (scale > 0) values.put("duration", length * 1000 / scale)
                            if (created > MP4_EPOCH_OFFSET) values.put("datetaken", (created - MP4_EPOCH_OFFSET) * 1000)
                        }
                        "tkhd" -> if (values.getAsInteger("width") == null) {
                            f.seek(pos + size - 8)
                            val w = f.readInt() ushr 16
                            val h = f.readInt() ushr 16
                            if (w > 0) { values.put("width", w); values.put("height", h) }
                        }
                    }
                    pos += size
                }
            }
            walk(0, f.length())
        }
    }

    companion object {
        /** Folder served as external storage; null = the parent of the public media directories. */
        @JvmStatic var root: File? = null

        /** Seconds from 1904-01-01 (MP4 time) to 1970-01-01. */
        private const val MP4_EPOCH_OFFSET = 2082844800L

        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "heic" to "image/heic", "heif" to "image/heif", "bmp" to "image/bmp",
            "mp4" to "video/mp4", "m4v" to "video/mp4", "3gp" to "video/3gpp", "mkv" to "video/x-matroska",
            "webm" to "video/webm", "mov" to "video/quicktime",
        )
    }
}
