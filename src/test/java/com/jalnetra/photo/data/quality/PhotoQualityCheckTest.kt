/*
 * Writes three synthetic 240x240 grey PNGs, runs PhotoQualityCheck over them, and reads the stored
 * categories back from the analysis table. The sharp frame is an 8-pixel checkerboard of 64 and
 * 192, the blurred one a smooth horizontal ramp, and the dark one almost black. The check must tag
 * them NONE, BLUR and EXPOSURE, and it must report progress as 3 of 3.
 */
package com.jalnetra.photo.data.quality

import android.net.Uri
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoQualityCheckTest {
    @get:Rule val folder = TemporaryFolder()

    private fun photo(id: Long, gray: (Int, Int) -> Int): MediaItem {
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // Multiplying by 0x010101 copies the 0–255 grey value into the red, green and blue bytes.
        for (y in 0 until 240) for (x in 0 until 240) gray(x, y).let { image.setRGB(x, y, it * 0x010101) }
        val file = folder.newFile("q$id.png").also { ImageIO.write(image, "png", it) }
        return MediaItem(id, Uri.fromFile(file), file.name, MediaType.PHOTO, 1_000L, file.length(), 240, 240,
            mimeType = "image/png", dateModified = 2_000L)
    }

    @Test
    fun runFlagsBlurAndDarkFramesAndPassesASharpOne() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val sharp = photo(1) { x, y -> if ((x / 8 + y / 8) % 2 == 0) 64 else 192 }
        // The ramp climbs from 80 at x=0 to 159 at x=239, one step every three pixels, with no
        // hard edges.
        val blurred = photo(2) { x, _ -> 80 + x / 3 }
        // Only 4x4 spots of value 15 in each 24x24 cell, which is 16 of 576 pixels and a mean near
        // 0.42.
        val dark = photo(3) { x, y -> if (x % 24 < 4 && y % 24 < 4) 15 else 0 }
        PhotoQualityCheck.run(context, listOf(sharp, blurred, dark))

        val byUri = AppDatabase.getInstance(context).mediaAnalysisDao().allQuality().associateBy { it.mediaUri }
        assertEquals("NONE", byUri.getValue(sharp.uri.toString()).category)
        assertEquals("BLUR", byUri.getValue(blurred.uri.toString()).category)
        assertEquals("EXPOSURE", byUri.getValue(dark.uri.toString()).category)
        assertEquals(3 to 3, PhotoQualityCheck.progress.value)
    }
}
