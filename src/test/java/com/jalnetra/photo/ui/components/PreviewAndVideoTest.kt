package com.jalnetra.photo.ui.components

import android.app.Activity
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.organize.components.ImagePreviewMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The preview overlay swipes between items and closes on back; the inline player hands its position to fullscreen and back. */
@RunWith(RobolectricTestRunner::class)
class PreviewAndVideoTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun item(id: Long, type: MediaType = MediaType.PHOTO) =
        MediaItem(id, Uri.parse("content://media/external/images/media/$id"), "p$id.jpg", type, 0L, 1L, 100, 100)

    @Test
    fun previewSwipesToTheNextItemAndBackCloses() {
        val items = (1L..3L).map { item(it) }
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            var index by remember { mutableStateOf(0) }
            ImagePreviewMode(items[index], items, index, { index = it }, { closed = true })
        }
        compose.onNodeWithText("1 / 3").assertExists()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("2 / 3").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(closed)
    }

    @Test
    fun fullscreenGetsThePositionAndReturnsIt() {
        val uri = Uri.parse("content://media/external/video/media/7")
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var reportedPlaying: Boolean? = null
        host.setContent { VideoPlayer(uri, showSeekBar = true, muted = false, onPlayingChange = { reportedPlaying = it }) }
        compose.onNodeWithContentDescription("全屏").performClick()
        compose.waitForIdle()
        val request = shadowOf(host).nextStartedActivityForResult
        val sent = request.intent
        assertEquals(FullscreenVideoActivity::class.java.name, sent.component?.className)
        assertEquals(uri, sent.data)
        assertEquals(false, sent.getBooleanExtra("video_muted", true))

        // The fullscreen player starts where it was told to and hands the position back on finish.
        sent.putExtra("video_position_ms", 4_200L).putExtra("video_playing", false)
        val fullscreen = Robolectric.buildActivity(FullscreenVideoActivity::class.java, sent).setup().get()
        fullscreen.finish()
        val back = shadowOf(fullscreen)
        assertEquals(Activity.RESULT_OK, back.resultCode)
        assertEquals(4_200L, back.resultIntent.getLongExtra("video_position_ms", -1L))
        assertEquals(false, back.resultIntent.getBooleanExtra("video_playing", true))
        shadowOf(host).receiveResult(sent, back.resultCode, back.resultIntent)
        compose.waitForIdle()
        assertEquals(false, reportedPlaying)
    }
}
