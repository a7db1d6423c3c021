package com.jalnetra.photo.data

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** A queued compression runs through WorkManager and the worker as the app enqueues it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VideoCompressionWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = AppDatabase.getInstance(context).compressionDao()
    private val repository = VideoCompressionRepository(context, dao)
    private lateinit var media: MediaRows

    @Before
    fun setUp() {
        // What androidx.startup does at app start (Robolectric runs no initializer), fresh per test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        media = Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
        ShadowStatFs.registerStats(context.filesDir, 1_000_000, 1_000_000, 1_000_000)
    }

    @Test
    fun queuedVideoIsCompressedIntoMoviesWithHistory() {
        val source = video(seconds = 3)
        val task = runQueued(source, "COMPLETE", "FAILED")

        assertEquals(task.error, "COMPLETE", task.status)
        val output = media.fileOf(Uri.parse(task.outputUri))
        assertEquals(VideoCompressionOutput.RELEASE_FOLDER, media.values(Uri.parse(task.outputUri))[MediaStore.MediaColumns.RELATIVE_PATH])
        assertTrue(output.length() in 1 until source.size)
        assertEquals("h264 480", probe(output))
        // The worker writes the history row just after it marks the task complete.
        val history = (1..200).firstNotNullOf { Thread.sleep(50); runBlocking { dao.historyForTask(task.taskId) } }
        assertEquals(task.outputUri, history.outputUri)
        assertEquals(output.length(), history.compressedSize)
    }

    @Test
    fun storageGuardAndVanishedSourceFailTheTask() {
        ShadowStatFs.registerStats(context.filesDir, 1_000, 0, 0)
        val refused = runQueued(video(seconds = 1), "FAILED", "COMPLETE")
        assertTrue(refused.error.isNotBlank())

        ShadowStatFs.registerStats(context.filesDir, 1_000_000, 1_000_000, 1_000_000)
        val gone = video(seconds = 1).copy(uri = Uri.parse("content://media/external_primary/video/media/999"))
        val failed = runQueued(gone, "FAILED", "COMPLETE")
        assertTrue(failed.error.contains("999"))
        assertNull(runBlocking { dao.historyForTask(failed.taskId) })
    }

    @Test
    fun cancelStopsARunningTask() {
        val source = video(seconds = 20)
        runBlocking { repository.enqueue(listOf(source), CompressionProfile.COMPACT) }
        val running = await(source, "RUNNING")
        runBlocking { repository.cancel(running.taskId) }
        val cancelled = await(source, "CANCELLED")

        assertEquals("CANCELLED", cancelled.status)
        assertNull(runBlocking { dao.historyForTask(cancelled.taskId) })
        assertEquals(1, media.count())
    }

    private fun runQueued(item: MediaItem, vararg end: String): VideoCompressionTaskEntity {
        runBlocking { repository.enqueue(listOf(item), CompressionProfile.COMPACT) }
        return await(item, *end)
    }

    /** Lets the main looper run (the transformer's listener, Dispatchers.Main) until the task ends. */
    private fun await(item: MediaItem, vararg statuses: String): VideoCompressionTaskEntity {
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val task = runBlocking { dao.observeTasks().first() }
                .filter { it.sourceUri == item.uri.toString() }.maxByOrNull { it.createdAt }
            if (task != null && task.status in statuses) return task
            check(System.currentTimeMillis() < deadline) { "task stayed ${task?.status}" }
            Thread.sleep(50)
        }
    }

    /** A 1280x720 H.264/AAC clip from ffmpeg's test sources at a high bitrate, stored as a media row. */
    private fun video(seconds: Int): MediaItem {
        val file = File.createTempFile("source", ".mp4")
        val made = ProcessBuilder(
            "ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=30:duration=$seconds",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:v", "libx264", "-preset", "ultrafast",
            "-crf", "12", "-c:a", "aac", "-shortest", file.path,
        ).inheritIO().start().waitFor()
        check(made == 0)
        val uri = media.add(file)
        return MediaItem(ContentUris.parseId(uri), uri, "clip.mp4", MediaType.VIDEO, 0L, file.length(), 1280, 720, seconds * 1000L)
    }

    private fun probe(file: File): String = ProcessBuilder(
        "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name,height",
        "-of", "default=nw=1:nk=1", file.path,
    ).start().inputStream.bufferedReader().readText().trim().replace('\n', ' ')

    /** Media rows backed by files, for the `media` authority that Robolectric lacks. */
    class MediaRows : ContentProvider() {
        private val rows = linkedMapOf<Long, Pair<ContentValues, File>>()
        private val dir = File.createTempFile("media", "").apply { delete(); mkdirs() }

        fun add(file: File): Uri = insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues())!!
            .also { file.copyTo(fileOf(it), overwrite = true) }

        fun fileOf(uri: Uri) = rows.getValue(ContentUris.parseId(uri)).second
        fun values(uri: Uri) = rows.getValue(ContentUris.parseId(uri)).first.let { v -> v.keySet().associateWith { v.get(it) } }
        fun count() = rows.size

        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"

        @Synchronized
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = (rows.keys.maxOrNull() ?: 0L) + 1
            rows[id] = ContentValues(values ?: ContentValues()) to File(dir, "$id.mp4")
            return ContentUris.withAppendedId(uri, id)
        }

        @Synchronized
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            val row = rows[ContentUris.parseId(uri)] ?: return 0
            values?.let { row.first.putAll(it) }
            return 1
        }

        @Synchronized
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
            rows.remove(ContentUris.parseId(uri))?.let { it.second.delete(); 1 } ?: 0

        @Synchronized
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns._ID)).apply {
                if (ContentUris.parseId(uri) in rows) addRow(arrayOf(ContentUris.parseId(uri)))
            }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = synchronized(this) { rows[ContentUris.parseId(uri)]?.second } ?: throw java.io.FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        }
    }
}
