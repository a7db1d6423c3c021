/*
 * Builds a small storage tree in the temporary folder, registers the media provider under the
 * MediaStore authority, and checks what MediaRepository reads back from it. The tree holds a
 * camera JPEG, a screenshot PNG and a video copied from a test resource. Each scan() call queries
 * again, so the move test rescans after every step to see the new relative path. That test chains
 * moveMediaItems, renamePublicMediaFolder, remapMediaFolders and deletePublicMediaFolderIfEmpty,
 * and each step depends on the disk state the previous one left.
 */
package com.jalnetra.photo.data

import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.jalnetra.photo.domain.MediaType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** MediaRepository and MediaMove against the MediaStore stand-in (stubs/media) over a temporary storage root. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaRepositoryTest {
    @get:Rule val storage = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Created on first use, which in each test comes after setUp has redirected external storage
     * and registered the provider.
     */
    private val repo by lazy { MediaRepository(context) }

    @Before fun setUp() {
        // Both the public and the primary external directories point at the temporary root, so
        // relative paths such as DCIM/Camera resolve inside it.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.root.toPath())
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        // The sizes written here (40x30 and 20x40) are the width and height the scan assertions
        // expect back.
        image("DCIM/Camera/IMG_20240501_1.jpg", 40, 30, "jpg")
        image("Pictures/Screenshots/Screenshot_20240501.png", 20, 40, "png")
        // The video is copied from the /media/clip.mp4 test resource, and the 1500 ms duration,
        // 64x48 size and captured time asserted below come from that file.
        File(storage.root, "Movies/clip.mp4").apply { parentFile!!.mkdirs() }
            .writeBytes(javaClass.getResourceAsStream("/media/clip.mp4")!!.readBytes())
    }

    private fun image(path: String, w: Int, h: Int, format: String) =
        File(storage.root, path).apply { parentFile!!.mkdirs(); ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, this) }

    /**
     * Keyed by display name, so two items with the same name would collapse into one entry; the
     * fixtures use distinct names.
     */
    private fun scan() = runBlocking { repo.scan(origin = "test") }.associateBy { it.name }

    @Test
    fun scanReadsPhotosAndVideosAndMarksScreenshots() {
        val items = scan()
        assertEquals(setOf("IMG_20240501_1.jpg", "Screenshot_20240501.png", "clip.mp4"), items.keys)
        val camera = items.getValue("IMG_20240501_1.jpg")
        assertEquals(listOf("DCIM/Camera/", 40, 30, MediaType.PHOTO), listOf(camera.relativePath, camera.width, camera.height, camera.type))
        assertFalse(camera.isScreenshot)
        // Only the file under Pictures/Screenshots is flagged, even though the camera JPEG carries
        // the same date stamp in its name.
        assertTrue(items.getValue("Screenshot_20240501.png").isScreenshot)
        val clip = items.getValue("clip.mp4")
        assertEquals(listOf(MediaType.VIDEO, 1500L, 64, 48, false), listOf(clip.type, clip.durationMs, clip.width, clip.height, clip.isScreenshot))
        assertEquals(1714557600000L, clip.capturedAt)
        // scanFolder is given a backslash-separated path with a leading separator and must still
        // match the DCIM/Camera/ relative path, returning only the camera photo.
        assertEquals(listOf("IMG_20240501_1.jpg"), runBlocking { repo.scanFolder("\\DCIM\\Camera\\") }.map { it.name })
    }

    @Test
    fun moveRenamesTheFolderAndDeletesItOnceEmpty() {
        val photo = scan().getValue("IMG_20240501_1.jpg")
        // A photo moved to a bare folder name ends up under Pictures/, which the file check and
        // the rescan below confirm.
        val moved = runBlocking { moveMediaItems(context, listOf(photo), "Trips") }
        assertEquals(listOf(photo), moved.moved)
        assertTrue(File(storage.root, "Pictures/Trips/IMG_20240501_1.jpg").isFile)
        assertEquals("Pictures/Trips/", scan().getValue(photo.name).relativePath)

        File(storage.root, "Pictures/Taken").mkdirs()
        // NameTaken comes from a folder that only exists on disk, with no media row inside it.
        assertEquals(PublicFolderRenameResult.NameTaken, renamePublicMediaFolder("Pictures/Trips/", "Taken", MediaType.PHOTO))
        assertEquals(PublicFolderRenameResult.Renamed, renamePublicMediaFolder("Pictures/Trips/", "Holiday", MediaType.PHOTO))
        val renamed = scan().getValue(photo.name)
        // The content URI is unchanged after the rename, so the row is updated in place rather
        // than re-created.
        assertEquals(listOf("Pictures/Holiday/", photo.uri), listOf(renamed.relativePath, renamed.uri))

        // Pictures/Holiday still holds the photo, so deletion is refused until the remap moves it
        // back to DCIM/Camera/.
        assertEquals(PublicFolderDeleteResult.NotEmpty, deletePublicMediaFolderIfEmpty("Pictures/Holiday/", MediaType.PHOTO))
        val back = runBlocking { remapMediaFolders(context, listOf(renamed), source = "Pictures/Holiday/", target = "DCIM/Camera/") }
        assertEquals(1, back.moved.size)
        assertEquals(PublicFolderDeleteResult.Removed, deletePublicMediaFolderIfEmpty("Pictures/Holiday/", MediaType.PHOTO))
        // Deleting the already removed folder a second time reports NotOnDisk rather than Removed.
        assertEquals(PublicFolderDeleteResult.NotOnDisk, deletePublicMediaFolderIfEmpty("Pictures/Holiday/", MediaType.PHOTO))
    }
}
