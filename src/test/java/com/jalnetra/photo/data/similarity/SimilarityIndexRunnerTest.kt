/*
 * Runs SimilarityIndexRunner end to end on three generated PNG photos, then polls the similarity
 * tables until the run reports COMPLETE or FAILED. Two photos render the same scene with a
 * two-pixel shift and 5_000 ms apart; the third uses another seed and a much later time. Each file
 * is written under the AppStartSetup storage and looked up in MediaStore by display name, so the
 * runner reads it through the URI a scan would give. The test expects exactly one group, holding
 * the first two photos.
 */
package com.jalnetra.photo.data.similarity

import android.content.ContentUris
import android.provider.MediaStore
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimilarityIndexRunnerTest {
    @get:Rule val setup = AppStartSetup()

    /**
     * shift moves the scene horizontally, so scene(2, 1) is scene(0, 1) moved by two pixels; seed
     * changes red and blue, while green is a 20 by 15 checker. At (0, 0) with seed 1 this gives r
     * = 0, g = 200, b = 0.
     */
    private fun scene(shift: Int, seed: Int): (Int, Int) -> Int = { x, y ->
        val u = x + shift
        val r = (u * 3 + y * seed) % 256
        val g = if ((u / 20 + y / 15) % 2 == 0) 200 else 60
        val b = ((u * u / 40 + y * 2) * seed) % 256
        (r shl 16) or (g shl 8) or b
    }

    private fun photo(id: Long, taken: Long, color: (Int, Int) -> Int): MediaItem {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 240) for (x in 0 until 320) image.setRGB(x, y, color(x, y))
        // parentFile is created first because ImageIO.write does not create missing directories.
        val file = File(setup.storage, "DCIM/Camera/s$id.png").apply { parentFile!!.mkdirs() }.also { ImageIO.write(image, "png", it) }
        // The MediaStore row's URI, as the scan gives it: the thumbnails come from the stand-in provider.
        val row = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf("_id"), "_display_name = ?", arrayOf(file.name), null)!!.use { it.moveToFirst(); it.getLong(0) }
        // The item's own id is the caller's, while its URI carries the MediaStore row id found
        // above.
        return MediaItem(id, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), file.name,
            MediaType.PHOTO, taken, file.length(), 320, 240,
            mimeType = "image/png", dateModified = taken, dateTaken = taken)
    }

    @Test
    fun runnerGroupsTheNearDuplicatePairAndPublishesCompletion() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val original = photo(1, 1_000_000L, scene(0, 1))
        val shifted = photo(2, 1_005_000L, scene(2, 1))
        val other = photo(3, 9_000_000L, scene(0, 7))
        // The outcome is read from the stored state below rather than from this call returning.
        SimilarityIndexRunner.start(context, fullRebuild = true, resume = false, photos = listOf(original, shifted, other))

        val dao = AppDatabase.getInstance(context).similarityDao()
        var state = dao.currentState()
        // Up to 600 checks 100 ms apart, about 60 seconds; return@repeat only ends the current
        // iteration, so after the run finishes the remaining ones pass without delaying.
        repeat(600) {
            if (state?.status == "COMPLETE" || state?.status == "FAILED") return@repeat
            delay(100)
            state = dao.currentState()
        }
        // Fails both when the run ended FAILED and when polling ran out.
        assertEquals("COMPLETE", state?.status)
        val members = dao.observeMembers().first()
        // other must not appear among the group members, and the next line checks that only one
        // group exists.
        assertEquals(setOf(original.uri.toString(), shifted.uri.toString()), members.map { it.mediaUri }.toSet())
        assertEquals(1, dao.groupCount())
    }
}
