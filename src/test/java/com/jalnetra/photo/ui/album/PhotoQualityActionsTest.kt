/*
 * Calls the quality page's task and its skip and keep actions directly, without the UI, on one
 * generated PNG. The task receives the prefs and three Compose states, and it has to clear all of
 * them. The row it stores in the analysis table is then passed to the skip action and then to the
 * keep action, and the decision is read back after each call.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The quality page's task runs the check and clears its flags; keep and skip store the decision. */
@RunWith(RobolectricTestRunner::class)
class PhotoQualityActionsTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun taskRunsTheCheckThenSkipAndKeepStoreTheDecision() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // A horizontal gray ramp with no edges: the level is 80 + x/3, so x = 0 gives 80 and x =
        // 239 gives 159, and multiplying by 0x010101 copies it into red, green and blue.
        for (y in 0 until 240) for (x in 0 until 240) image.setRGB(x, y, (80 + x / 3) * 0x010101)
        val file = folder.newFile("blur.png").also { ImageIO.write(image, "png", it) }
        val photo = MediaItem(1, Uri.fromFile(file), file.name, MediaType.PHOTO, 1_000L, file.length(), 240, 240,
            mimeType = "image/png", dateModified = 2_000L)
        val prefs = context.getSharedPreferences("quality_check", Context.MODE_PRIVATE)
        // Both flags start true, so the assertion below shows the task cleared them.
        prefs.edit().putBoolean("pending", true).putBoolean("forceRebuild", true).apply()
        val requested = mutableStateOf(true)
        val force = mutableStateOf(true)
        val failure = mutableStateOf<String?>(null)

        // coroutineScope returns only after every coroutine launched in it has finished, so the
        // task's writes are in place before the checks.
        coroutineScope { PhotoQualityTask(context, listOf(photo), prefs, force, requested, failure)(this) }
        // One check covers all three flags; the default of true for "pending" makes a missing key
        // fail as well.
        assertFalse(requested.value || force.value || prefs.getBoolean("pending", true))
        assertEquals(null, failure.value)
        val dao = AppDatabase.getInstance(context).mediaAnalysisDao()
        val row = dao.quality(photo.uri.toString())!!
        assertEquals("BLUR" to "PENDING", row.category to row.decision)

        // Skip and then keep rewrite the same row, each time reading it back by the photo's URI
        // string.
        coroutineScope { PhotoQualitySkipAction(this, dao, row)() }
        assertEquals("SKIP", dao.quality(photo.uri.toString())!!.decision)
        coroutineScope { PhotoQualityKeepAction(this, context, photo, dao, row)() }
        assertEquals("KEEP", dao.quality(photo.uri.toString())!!.decision)
    }
}
