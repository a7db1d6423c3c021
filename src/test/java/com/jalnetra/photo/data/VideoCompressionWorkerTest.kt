/*
 * Runs video compression end to end through VideoCompressionRepository. Each test makes a real
 * clip with ffmpeg under the rule's storage root, looks up its media row, enqueues it with the
 * COMPACT profile, and then polls the task table until the task reaches an expected status. The
 * tests cover a successful run (output folder, size, codec and height read by ffprobe, and the
 * history row), a source that no longer exists, a run refused when free space is zero, and
 * cancellation while running. ffmpeg and ffprobe must be on the PATH.
 */
package com.jalnetra.photo.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.AppStartSetup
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** A queued compression runs through WorkManager and the worker as the app enqueues it. */
@RunWith(RobolectricTestRunner::class)
class VideoCompressionWorkerTest {
    @get:Rule val setup = AppStartSetup()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The DAO and the repository share one database, so tasks the repository enqueues show up in
     * the polling below.
     */
    private val dao = AppDatabase.getInstance(context).compressionDao()
    private val repository = VideoCompressionRepository(context, dao)

    @Test
    fun queuedVideoIsCompressedIntoMoviesWithHistory() {
        val source = video(seconds = 3)
        // FAILED also ends the wait, so a broken run returns at once instead of waiting out the
        // deadline, and the next assert shows task.error as its message.
        val task = runQueued(source, "COMPLETE", "FAILED")

        assertEquals(task.error, "COMPLETE", task.status)
        val (path, output) = row(Uri.parse(task.outputUri))!!
        assertEquals(VideoCompressionOutput.RELEASE_FOLDER, path)
        // The output must be non-empty and smaller than the high-bitrate source.
        assertTrue(output.length() in 1 until source.size)
        // ffprobe prints the codec name and the height on separate lines, which probe joins with a
        // space.
        assertEquals("h264 480", probe(output))
        // The worker writes the history row just after it marks the task complete.
        val history = (1..200).firstNotNullOf { Thread.sleep(50); runBlocking { dao.historyForTask(task.taskId) } }
        assertEquals(task.outputUri, history.outputUri)
        assertEquals(output.length(), history.compressedSize)
    }

    @Test
    fun storageGuardAndVanishedSourceFailTheTask() {
        // Same file, but id 999 has no media row, so the task fails with an error naming that id
        // and no history is written.
        val gone = video(seconds = 1).copy(uri = Uri.parse("content://media/external_primary/video/media/999"))
        val failed = runQueued(gone, "FAILED", "COMPLETE")
        assertTrue(failed.error.contains("999"))
        assertNull(runBlocking { dao.historyForTask(failed.taskId) })

        // Reports 1,000 blocks with none free or available for the files directory, and the run is
        // then expected to fail with an error.
        ShadowStatFs.registerStats(context.filesDir, 1_000, 0, 0)
        val refused = runQueued(video(seconds = 1), "FAILED", "COMPLETE")
        assertTrue(refused.error.isNotBlank())
    }

    @Test
    fun cancelStopsARunningTask() {
        // Twenty seconds keeps the task RUNNING long enough for the cancel to arrive mid-run.
        val source = video(seconds = 20)
        runBlocking { repository.enqueue(listOf(source), CompressionProfile.COMPACT) }
        val running = await(source, "RUNNING")
        runBlocking { repository.cancel(running.taskId) }
        val cancelled = await(source, "CANCELLED")

        assertEquals("CANCELLED", cancelled.status)
        assertNull(runBlocking { dao.historyForTask(cancelled.taskId) })
        // Only the source clip is left in Movies, so no partial output file remains after the
        // cancel.
        assertEquals(1, File(setup.storage, "Movies").walk().count { it.isFile })
    }

    private fun runQueued(item: MediaItem, vararg end: String): VideoCompressionTaskEntity {
        runBlocking { repository.enqueue(listOf(item), CompressionProfile.COMPACT) }
        return await(item, *end)
    }

    /** Lets the main looper run (the transformer's listener, Dispatchers.Main) until the task ends. */
    private fun await(item: MediaItem, vararg statuses: String): VideoCompressionTaskEntity {
        // Each wait gets two minutes before check fails with the last status it saw.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The same source can be enqueued more than once, as the storage test does with
            // source1.mp4, so the newest task by createdAt is the one awaited.
            val task = runBlocking { dao.observeTasks().first() }
                .filter { it.sourceUri == item.uri.toString() }.maxByOrNull { it.createdAt }
            if (task != null && task.status in statuses) return task
            check(System.currentTimeMillis() < deadline) { "task stayed ${task?.status}" }
            Thread.sleep(50)
        }
    }

    /** A 1280x720 H.264/AAC clip from ffmpeg's test sources at a high bitrate, in the phone's Movies. */
    private fun video(seconds: Int): MediaItem {
        val file = File(setup.storage, "Movies/source$seconds.mp4").apply { parentFile!!.mkdirs() }
        // The ultrafast preset with CRF 12 produces a large, high-quality source, which the
        // compressed output must then undercut.
        val made = ProcessBuilder(
            "ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=30:duration=$seconds",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:v", "libx264", "-preset", "ultrafast",
            "-crf", "12", "-c:a", "aac", "-shortest", file.path,
        ).inheritIO().start().waitFor()
        // A nonzero exit, for example when ffmpeg is missing, stops the test here with
        // IllegalStateException.
        check(made == 0)
        // The media row is found by its _data path, and its _id becomes the video content URI.
        val uri = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data = ?", arrayOf(file.path), null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        return MediaItem(ContentUris.parseId(uri), uri, "clip.mp4", MediaType.VIDEO, 0L, file.length(), 1280, 720, seconds * 1000L)
    }

    /** The media row's relative path and file. */
    private fun row(uri: Uri): Pair<String, File>? = context.contentResolver.query(uri, arrayOf("relative_path", "_data"), null, null, null)!!
        .use { if (it.moveToFirst()) it.getString(0) to File(it.getString(1)) else null }

    /**
     * nw=1:nk=1 drops the section wrappers and key names, leaving only the values.
     */
    private fun probe(file: File): String = ProcessBuilder(
        "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name,height",
        "-of", "default=nw=1:nk=1", file.path,
    ).start().inputStream.bufferedReader().readText().trim().replace('\n', ' ')
}
