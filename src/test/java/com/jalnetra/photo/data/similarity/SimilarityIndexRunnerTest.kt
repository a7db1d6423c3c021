package com.jalnetra.photo.data.similarity

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.CancellationSignal
import android.util.Size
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
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

/**
 * Robolectric's legacy graphics (the mode that runs on x86_64 and arm64 alike) has no ImageDecoder,
 * which the platform's loadThumbnail decodes with; this shadow answers it with BitmapFactory.
 */
@Implements(ContentResolver::class)
class BitmapFactoryThumbnails : ShadowContentResolver() {
    @Implementation
    fun loadThumbnail(uri: Uri, size: Size, signal: CancellationSignal?): Bitmap {
        val full = BitmapFactory.decodeFile(uri.path)
        val scale = minOf(1.0, size.width.toDouble() / maxOf(full.width, full.height))
        return Bitmap.createScaledBitmap(full, (full.width * scale).toInt(), (full.height * scale).toInt(), true)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BitmapFactoryThumbnails::class])
class SimilarityIndexRunnerTest {
    @get:Rule val folder = TemporaryFolder()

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
        val file = folder.newFile("s$id.png").also { ImageIO.write(image, "png", it) }
        return MediaItem(id, Uri.fromFile(file), file.name, MediaType.PHOTO, taken, file.length(), 320, 240,
            mimeType = "image/png", dateModified = taken, dateTaken = taken)
    }

    @Test
    fun runnerGroupsTheNearDuplicatePairAndPublishesCompletion() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val original = photo(1, 1_000_000L, scene(0, 1))
        val shifted = photo(2, 1_005_000L, scene(2, 1))
        val other = photo(3, 9_000_000L, scene(0, 7))
        SimilarityIndexRunner.start(context, fullRebuild = true, resume = false, photos = listOf(original, shifted, other))

        val dao = AppDatabase.getInstance(context).similarityDao()
        var state = dao.currentState()
        repeat(600) {
            if (state?.status == "COMPLETE" || state?.status == "FAILED") return@repeat
            delay(100)
            state = dao.currentState()
        }
        assertEquals("COMPLETE", state?.status)
        val members = dao.observeMembers().first()
        assertEquals(setOf(original.uri.toString(), shifted.uri.toString()), members.map { it.mediaUri }.toSet())
        assertEquals(1, dao.groupCount())
    }
}
