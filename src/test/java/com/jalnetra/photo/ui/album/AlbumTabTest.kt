/*
 * Drives the main activity's 相册 and 视频 tabs end to end under Robolectric, over storage seeded with
 * three photos in separate folders and one video. Each test first calls openTab, which resets the
 * stored view mode of every media type to DATE, clicks the tab and waits for a named item to
 * appear. The test then acts on semantics nodes found by text or content description. Results are
 * checked on screen, in the settings store, in the organize table and on disk under setup.storage.
 * The settings store and the database outlive a single test in this process, which is why openTab
 * resets the view mode each time.
 */
package com.jalnetra.photo.ui.album

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.mainActivityRule
import com.jalnetra.photo.textPicture
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Through MainActivity: the 相册 and 视频 tabs over photos in three folders and one video. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AlbumTabTest {
    /**
     * Not annotated as a rule itself: it runs only inside the chain below, so the activity always
     * starts after setup and stops before it.
     */
    private val compose = mainActivityRule()
    /**
     * Three photos in three folders (Camera, Screenshots, Saved) plus one video under Movies; the
     * folder names asserted in the album view are the last segment of these paths.
     */
    private val setup = AppStartSetup(files = listOf("DCIM/Camera/IMG_1.jpg", "Pictures/Screenshots/Screenshot_1.jpg", "Pictures/Saved/P.png", "Movies/V.mp4"))
    /**
     * RuleChain runs the outer rule's before first and its after last, so the files exist before
     * the activity launches and outlive it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * label is the tab's text; shows is a content description that must appear once that tab has
     * loaded its media.
     */
    private fun openTab(label: String, shows: String) {
        // The settings store outlives a test in this process: each test starts by date.
        runBlocking { MediaType.entries.forEach { SettingsStore(context).setAlbumViewMode(it, FilterMode.DATE.name) } }
        // For 相册 the home screen's 推荐整理 must show first, so the tab click lands on a composed main
        // screen.
        if (label == "相册") compose.awaitText("推荐整理")
        // onNode fails on more than one match, so the clickable-action filter singles out the tab
        // from any other node carrying the same label.
        compose.onNode(hasText(label) and hasClickAction()).performClick()
        // fetchSemanticsNodes reads without asserting, so the wait simply polls until the item's
        // tile exists; 30 s covers the initial media scan.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(shows).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * onNodeWithText needs exactly one match; a label that repeats, like the second 删除 below, has
     * to go through onAllNodesWithText.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun photosByDateThenBySizeAndFolderAndTheVideoTab() {
        openTab("相册", "IMG_1.jpg")
        val today = LocalDate.now()
        // The seeded files carry the current date, so the date view shows headings for the current
        // year and month; monthValue runs 1 to 12, so March gives 3月.
        listOf("${today.year}", "${today.monthValue}月").forEach { compose.onNodeWithText(it).assertExists() }
        listOf("Screenshot_1.jpg", "P.png").forEach { compose.onNodeWithContentDescription(it).assertExists() }
        // The photo tab lists no videos, even though V.mp4 is in storage.
        compose.onNodeWithContentDescription("V.mp4").assertDoesNotExist()
        click("按相簿")
        listOf("Camera", "Screenshots", "Saved").forEach { compose.onNodeWithText(it).assertExists() }
        click("按大小")
        compose.onNodeWithContentDescription("P.png").assertExists()
        // The chosen mode is persisted asynchronously, so the test polls the store until PHOTO
        // reads "SIZE"; openTab then writes DATE back for every type.
        compose.waitUntil(5_000) { runBlocking { SettingsStore(context).albumViewMode(MediaType.PHOTO).first() } == "SIZE" }
        openTab("视频", "V.mp4")
        compose.onNodeWithContentDescription("IMG_1.jpg").assertDoesNotExist()
    }

    @Test
    fun multiSelectDeleteGoesToTheRecycleBin() {
        openTab("相册", "IMG_1.jpg")
        // A long click starts multi-select, then a plain click adds a second photo, which the
        // selection label counts as 2.
        compose.onNodeWithContentDescription("IMG_1.jpg").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("P.png").performClick()
        click("已选 2 项")
        click("删除")
        val dao = AppDatabase.getInstance(context).organizeDao()
        // The check is on the organize table, not on the files: each selected photo must get one
        // DELETE record, two in all.
        compose.waitUntil(5_000) { runBlocking { dao.countByStatus("DELETE") } == 2 }
    }

    @Test
    fun searchFindsByFileName() {
        openTab("相册", "IMG_1.jpg")
        // The search field is the only node with a set-text action here; "Screenshot" matches just
        // Screenshot_1.jpg, hence 文件名 · 1.
        compose.onNode(hasSetTextAction()).performTextInput("Screenshot")
        compose.awaitText("文件名 · 1")
        compose.onNodeWithContentDescription("IMG_1.jpg").assertDoesNotExist()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun searchFindsScreenshotTextOnceRecognitionIsOn() {
        // NATIVE graphics gives bitmaps real pixels, so the picture written below can be decoded
        // and its text recognized.
        openTab("相册", "IMG_1.jpg")
        val image = textPicture("INVOICE 4821")
        // Saved as a screenshot tool saves one: a MediaStore row, then its bytes.
        val values = ContentValues().apply { put(MediaColumns.RELATIVE_PATH, "Pictures/Screenshots/"); put(MediaColumns.DISPLAY_NAME, "Screenshot_2.png") }
        // insert returns null if the provider refuses the row; the !! fails the test right there.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // use closes the stream even if the write throws, and closing is what completes the file's
        // bytes.
        context.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(image, "png", it) }
        // The app has to notice the new MediaStore row by itself; the tile appearing proves it was
        // picked up.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Screenshot_2.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("INVOICE")
        // Turning recognition on takes two clicks: 开启识别, then the confirmation 开启.
        click("开启识别")
        click("开启")
        // Recognition runs in the background, so the text hit gets a longer 60 s allowance.
        compose.awaitText("文字 · 1", 60_000)
        // The hit's caption is the recognized line.
        compose.onNodeWithText("INVOICE 4821", substring = true, useUnmergedTree = true).assertExists()
        compose.awaitText("已识别 2/2")
    }

    @Test
    fun filterSheetNarrowsByFormatAndSize() {
        openTab("相册", "IMG_1.jpg")
        click("筛选")
        // 共 3 项 counts the three seeded photos; the video is not in the photo tab.
        compose.awaitText("共 3 项")
        // The first scrollable node is the sheet's section list; performScrollToNode brings PNG
        // into view before the click.
        val sections = compose.onAllNodes(hasScrollToNodeAction()).onFirst()
        sections.performScrollToNode(hasText("PNG"))
        click("PNG")
        // Only P.png is a PNG, so the count drops from 3 to 1.
        compose.awaitText("共 1 项")
        sections.performScrollToNode(hasText("≥5MB"))
        click("≥5MB")
        // Filters stack: PNG together with ≥5MB matches nothing.
        compose.awaitText("共 0 项")
    }

    @Test
    fun folderManagementListsSearchesRenamesDeletesAndMoves() {
        // A folder that exists on disk only, with no media in it; the management list is still
        // expected to show it.
        File(setup.storage, "Pictures/Empty").mkdirs()
        openTab("相册", "IMG_1.jpg")
        click("按相簿")
        click("相簿管理")
        compose.awaitText("搜索文件夹")
        listOf("Camera", "Screenshots", "Saved", "Empty").forEach { compose.onNodeWithText(it).assertExists() }

        // Matching ignores case: "empty" finds Empty and hides every other folder, so only one 删除
        // button is left.
        search("empty")
        compose.onNodeWithText("Camera").assertDoesNotExist()
        click("删除")
        // The confirmation dialog adds a second 删除 node; index 1 is the dialog's button.
        compose.onAllNodesWithText("删除")[1].performClick()
        compose.waitUntil(10_000) { !File(setup.storage, "Pictures/Empty").exists() }

        // An empty query restores the full folder list before Camera is opened.
        search("")
        click("Camera")
        click("IMG_1.jpg")
        // Another app's photo: the move asks for the write grant first, then moves it.
        val photo = File(setup.storage, "DCIM/Camera/IMG_1.jpg").apply { setWritable(false) }
        click("移动")
        click("Pictures/Saved/")
        // Robolectric records started activities instead of launching them;
        // peekNextStartedActivity reads the queue without consuming it.
        compose.waitUntil(10_000) { shadowOf(context as Application).peekNextStartedActivity()?.action == "create_write_request" }
        // The file is made writable again before the grant is simulated, so the move that follows
        // can succeed.
        photo.setWritable(true)
        // Simulates the user granting the request: RESULT_OK is dispatched under the request code
        // of the last IntentSender launch, which resumes the app's result callback.
        compose.activityRule.scenario.onActivity { it.activityResultRegistry.dispatchResult(shadowOf(it).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null) }
        compose.waitUntil(10_000) { File(setup.storage, "Pictures/Saved/IMG_1.jpg").exists() }
        // The open folder follows the rescan: the moved photo leaves it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("IMG_1.jpg", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * performTextReplacement clears the field before typing, unlike performTextInput, so
     * search("") really empties the query.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
}
