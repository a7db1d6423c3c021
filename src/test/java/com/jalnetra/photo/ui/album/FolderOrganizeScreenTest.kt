/*
 * Renders FolderOrganizeScreen alone inside a bare ComponentActivity and checks that a rename
 * moves a folder and its file on disk. setUp makes a temporary folder both external-storage roots,
 * registers a real MediaProvider, writes two small JPEGs in two folders and scans them into the
 * photos state. The screen reads photos.value and is given ::rescan as its refresh callback. When
 * the screen calls rescan after the rename, the state changes and the composition follows. The
 * setup order matters: the roots must point at the temporary folder before the provider and the
 * scan resolve paths.
 */
package com.jalnetra.photo.ui.album

import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * Renaming a folder on disk. The rest of folder management runs through MainActivity in AlbumTabTest;
 * there the name dialog's text field never lets Compose idle under Robolectric, so this one step runs on the screen alone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FolderOrganizeScreenTest {
    /**
     * TemporaryFolder is deleted after each test, so every run starts from the same two files.
     */
    @get:Rule val storage = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Held as Compose state so that the content reading it recomposes when rescan assigns a new
     * list.
     */
    private val photos = mutableStateOf(emptyList<MediaItem>())

    @Before fun setUp() {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.root.toPath())
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        // Registers MediaProvider under MediaStore.AUTHORITY, so the content-resolver calls made
        // by the scan reach a working provider.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        listOf("DCIM/Camera/a.jpg", "DCIM/Trip/b.jpg").forEach {
            // The parent folders are created first, because ImageIO.write cannot create
            // directories; the image is plain RGB because the JPEG writer does not take an alpha
            // channel.
            File(storage.root, it).apply { parentFile!!.mkdirs(); ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        }
        rescan()
        // ActivityScenario can only launch an activity the package manager resolves, and with a
        // plain Application none is declared.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    /**
     * runBlocking holds the caller until the scan is done, both on the test thread in setUp and
     * when the screen invokes it after a change.
     */
    private fun rescan() { photos.value = runBlocking { MediaRepository(context).scan(origin = "test") } }

    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun renameMovesTheFolderOnDisk() {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                // Only photos.value and ::rescan carry data; the remaining arguments are empty
                // collections or no-op lambdas.
                FolderOrganizeScreen(photos.value, emptyList(), MediaType.PHOTO, emptyMap(), {}, ::rescan, { _, _ -> }, { _, _ -> })
            }
        }
        compose.onNodeWithText("知道了").performClick()
        // "tri" matches Trip but not Camera, which leaves a single 重命名 button.
        search("tri")
        compose.onNodeWithText("重命名").performClick()
        // Index 0 is the search field; the rename dialog's name field is the second set-text node.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Travel")
        compose.onNodeWithText("确定").performClick()
        // waitUntil with no timeout waits one second.
        compose.waitUntil { File(storage.root, "DCIM/Travel/b.jpg").exists() }
        assertFalse(File(storage.root, "DCIM/Trip").exists())
        // The rescan after the rename must report both folders, with relative paths ending in a
        // slash as MediaStore stores them.
        compose.waitUntil { photos.value.map { it.relativePath }.toSet() == setOf("DCIM/Camera/", "DCIM/Travel/") }
    }
}
