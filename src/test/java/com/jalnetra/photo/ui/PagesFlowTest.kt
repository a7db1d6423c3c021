/*
 * Compose UI flows of MainActivity under Robolectric. Each class builds its rules with pagesRules:
 * AppStartSetup prepares the media files, an ExternalResource empties the Room database on a
 * worker thread and then runs the class's setUp, and only then does the compose rule start the
 * activity, so settings written in setUp are in place at startup. The Main helpers wait for the
 * home screen text before acting. confirmSystemDelete plays the user's side of the system delete
 * prompt, and inMediaStore checks afterwards whether a URI still has a MediaStore row.
 */
package com.jalnetra.photo.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.jalnetra.photo.ApiServerRule
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.leaveCrashReport
import com.jalnetra.photo.MainActivity
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.data.AchievementRepository
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.FavoriteMediaEntity
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.mainActivityRule
import com.jalnetra.photo.ui.announcement.AnnouncementStore
import com.jalnetra.photo.ui.components.FullscreenVideoActivity
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private typealias Main = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * A getter, so each use fetches the application of the test now running instead of keeping one
 * from an earlier test.
 */
private val context get() = ApplicationProvider.getApplicationContext<Application>()
private val photos = (1..3).map { "DCIM/Camera/IMG_$it.jpg" }

/** MainActivity over [files], with [setUp] run ahead of its start (after the stand-ins are set up). */
private fun pagesRules(compose: Main, files: List<String>, setUp: () -> Unit = {}): RuleChain =
    RuleChain.outerRule(AppStartSetup(files = files))
        .around(object : ExternalResource() {
            // Room outlives a test in this process, and media ids restart with each MediaStore stand-in.
            override fun before() = thread { AppDatabase.getInstance(context).clearAllTables() }.join().also { setUp() }
        })
        .around(compose)

/**
 * onNodeWithText fails when no node or more than one node carries the text.
 */
private fun Main.click(text: String) = onNodeWithText(text).performClick()

private fun Main.openTab(label: String, shows: String) {
    awaitText("推荐整理")
    // Matching text and click action together picks the tab itself rather than other nodes with
    // the same label.
    onNode(hasText(label) and hasClickAction()).performClick()
    // Waits up to 30 seconds for an item with the given content description, since the media load
    // after the tab opens.
    waitUntil(30_000) { onAllNodesWithContentDescription(shows).fetchSemanticsNodes().isNotEmpty() }
}

private fun Main.openHomeTile(label: String) {
    awaitText("推荐整理")
    // Scrolls the first scrollable container until the tile is composed, so it can be clicked even
    // on short screens.
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))
    click(label)
}

/** Answers the system delete prompt as a user confirming it: the system removes the files, the app gets RESULT_OK. */
private fun Main.confirmSystemDelete() {
    // Waits until the app has started an activity carrying the delete request action, which
    // confirms the delete did not go through the app's recycle bin.
    waitUntil(5_000) { shadowOf(context).peekNextStartedActivity()?.action == "create_delete_request" }
    activityRule.scenario.onActivity {
        // nextStartedActivity consumes the recorded intent; its clip data lists the URIs to
        // delete, and each is removed before the result is sent.
        val clip = shadowOf(context).nextStartedActivity.clipData!!
        (0 until clip.itemCount).forEach { i -> context.contentResolver.delete(clip.getItemAt(i).uri, null, null) }
        // The result goes to the request code of the last IntentSender request, as the system
        // would answer it.
        it.activityResultRegistry.dispatchResult(shadowOf(it).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
    }
}

/**
 * 1 while the URI still has a row, 0 once it is gone.
 */
private fun inMediaStore(uri: String) = context.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use { it.count }

/** A grid item opens the full-screen preview, which swipes; a video comes back from fullscreen at its position. */
@RunWith(RobolectricTestRunner::class)
class PreviewFlowTest {
    private val compose = mainActivityRule()
    /**
     * The video file gives the video tab something to open.
     */
    @get:Rule val rules = pagesRules(compose, photos + "Movies/V.mp4")

    @Test
    fun albumItemOpensThePreviewWhichSwipes() {
        compose.openTab("相册", "IMG_2.jpg")
        compose.onNodeWithContentDescription("IMG_2.jpg").performClick()
        // The counter reads "k / 3"; a swipe moves to the neighbour (right from the last one).
        val shown = { compose.onNode(hasText(" / 3", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text.substringBefore(" /").toInt() }
        val first = shown()
        // A left swipe moves forward, so on the last of the three the test swipes right instead.
        compose.onRoot().performTouchInput { if (first < 3) swipeLeft() else swipeRight() }
        assertEquals(if (first < 3) first + 1 else first - 1, shown())
    }

    @Test
    fun videoReturnsFromFullscreenWithItsPosition() {
        compose.openTab("视频", "V.mp4")
        compose.onNodeWithContentDescription("V.mp4").performClick()
        compose.onNodeWithContentDescription("全屏").performClick()
        // Idles so the fullscreen launch has been recorded before the scenario reads it.
        compose.waitForIdle()
        compose.activityRule.scenario.onActivity { main ->
            val sent = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(FullscreenVideoActivity::class.java.name, sent.component?.className)
            // The fullscreen activity gets the sent intent plus a position of 4_200 ms, which the
            // app should show as 00:04 once the result comes back.
            val fullscreen = Robolectric.buildActivity(FullscreenVideoActivity::class.java, Intent(sent).putExtra("video_position_ms", 4_200L)).setup().get()
            fullscreen.finish()
            // Feeds the fullscreen activity's result code and intent back to MainActivity, as if
            // it had returned.
            shadowOf(main).receiveResult(sent, shadowOf(fullscreen).resultCode, shadowOf(fullscreen).resultIntent)
        }
        compose.awaitText("00:04", 5_000)
    }
}

/** With the recycle bin off, a delete goes through the system delete request; the warning's "don't show again" is stored. */
@RunWith(RobolectricTestRunner::class)
class PermanentDeleteFlowTest {
    private val compose = mainActivityRule()
    /**
     * Runs before the activity starts: the recycle bin is off and the warning enabled, so deletes
     * are permanent and the warning shows.
     */
    @get:Rule val rules = pagesRules(compose, photos + "Pictures/Screenshots/Screenshot_1.jpg") {
        runBlocking { SettingsStore(context).setRecycleBin(false); SettingsStore(context).setSuppressPermanentDeleteWarning(false) }
    }

    @Test
    fun deleteGoesThroughTheSystemRequestAndLeavesTheList() {
        compose.openTab("相册", "IMG_1.jpg")
        // The long press starts selection; the next two clicks open the selection actions and
        // choose delete.
        compose.onNodeWithContentDescription("IMG_1.jpg").performTouchInput { longClick() }
        compose.click("已选 1 项")
        compose.click("删除")
        compose.confirmSystemDelete()
        // The item is removed from the list only after the system request is confirmed.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("IMG_1.jpg").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("IMG_2.jpg").assertExists()
    }

    @Test
    fun warningDontShowAgainPersists() {
        // Waits for the home screen count before opening the screenshot entry.
        compose.awaitText("共 1 张")
        compose.click("截图")
        compose.awaitText("删除后无法在轻相册内撤销")
        compose.click("以后不再提示")
        compose.click("我知道了")
        // The setting is written asynchronously, so the test waits for the stored flag before
        // going back.
        compose.waitUntil(5_000) { runBlocking { SettingsStore(context).suppressPermanentDeleteWarning.first() } }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.click("截图")
        compose.waitForIdle()
        // On the second visit the warning stays hidden because the stored flag is now set.
        compose.onNodeWithText("删除后无法在轻相册内撤销").assertDoesNotExist()
    }
}

/** An announcement from the server shows once; a crash file brings the crash dialog, whose upload reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ServerDialogsFlowTest {
    private val compose = mainActivityRule()
    private val api = ApiServerRule()
    /**
     * The API server is the outer rule, so it is running before the app files are set up and the
     * activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(pagesRules(compose, photos))

    @Test
    fun announcementShowsOnce() {
        compose.awaitText("Announcement 1")
        compose.click("知道了")
        // Recreating the activity checks that the dismissed announcement stays dismissed.
        compose.activityRule.scenario.recreate()
        compose.awaitText("推荐整理")
        compose.onNodeWithText("Announcement 1").assertDoesNotExist()
    }

    @Test
    fun crashFileLeadsToTheDialogAndItsUpload() {
        compose.awaitText("Announcement 1")
        // Marking the announcement seen keeps its dialog from appearing again, so after recreation
        // only the crash dialog shows.
        AnnouncementStore.markSeen(context, 1)
        // The crash report file left here is shown at the next start.
        leaveCrashReport(context)
        compose.activityRule.scenario.recreate()
        compose.awaitText("崩溃报告")
        compose.click("上报日志反馈给开发")
        // The upload is asynchronous, so the test waits for the server to record it before
        // checking its type.
        compose.waitUntil(10_000) { api.server.received("crashes").isNotEmpty() }
        assertEquals("java.lang.IllegalStateException", api.server.received("crashes").single()["exceptionType"])
        // The dialog closes once the upload has been made.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("崩溃报告")).fetchSemanticsNodes().isEmpty() }
    }
}

/** The organize records and favourites in the app's database, opened from the home tiles and the 已整理 count. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OrganizedFlowTest {
    private val compose = mainActivityRule()
    @get:Rule val rules = pagesRules(compose, photos)
    /**
     * Grid cells are counted as the nodes that take a long click.
     */
    private val cells = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    private fun cellCount() = compose.onAllNodes(cells).fetchSemanticsNodes().size

    /**
     * Waits for the home screen, scans the media through MediaRepository, and sorts by name so
     * indexes are stable.
     */
    private fun scanned() = compose.awaitText("推荐整理").let { runBlocking { MediaRepository(context).scan(origin = "test") }.sortedBy { it.name } }

    @Test
    fun recycleBinRestoresDeletesPermanentlyAndEmptiesWithConfirm() {
        val media = scanned()
        // All three are organized as DELETE, so the recycle bin opens with three cells.
        runBlocking { AchievementRepository(context).organize(media, "DELETE") }
        compose.openHomeTile("回收站")
        compose.waitUntil(5_000) { cellCount() == 3 }
        compose.onAllNodes(cells).onFirst().performTouchInput { longClick() }
        compose.click("恢复 (1)")
        compose.waitUntil(5_000) { cellCount() == 2 }
        // The restored item is the only one left with no organize record.
        val restored = media.single { runBlocking { AppDatabase.getInstance(context).organizeDao().get(it.uri.toString()) } == null }
        compose.onAllNodes(cells).onFirst().performTouchInput { longClick() }
        compose.click("删除 (1)")
        compose.confirmSystemDelete()
        compose.waitUntil(5_000) { cellCount() == 1 }
        // The permanent delete removed one file; the restored one and the one still in the bin
        // remain in MediaStore.
        assertEquals(2, media.count { inMediaStore(it.uri.toString()) == 1 })
        compose.click("清空")
        compose.click("确认清空")
        compose.confirmSystemDelete()
        compose.awaitText("回收站是空的", 5_000)
        // Emptying the bin deletes the last binned file, so only the restored item is left in
        // MediaStore.
        assertEquals(listOf(restored), media.filter { inMediaStore(it.uri.toString()) == 1 })
    }

    @Test
    fun historyFiltersAllKeepToDeleteAlbumWithCounts() {
        val media = scanned()
        runBlocking {
            // One item for each of KEEP, DELETE and ALBUM, so every filter chip shows a count of
            // 1.
            AchievementRepository(context).run { organize(media.take(1), "KEEP"); organize(media.subList(1, 2), "DELETE"); organize(media.takeLast(1), "ALBUM") }
        }
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        compose.awaitText("已整理")
        compose.click("已整理")
        compose.awaitText("全部 3")
        listOf("保留 1", "待删除 1", "归纳 1").forEach { compose.onNodeWithText(it).assertExists() }
        // Each filter shows only its own status label, which the following lines check for two of
        // the filters.
        compose.click("待删除 1")
        compose.onNodeWithText("待删除").assertExists()
        compose.onNodeWithText("保留").assertDoesNotExist()
        compose.click("归纳 1")
        compose.onNodeWithText("归纳").assertExists()
        compose.onNodeWithText("待删除").assertDoesNotExist()
    }

    @Test
    fun favouritesListAndRemoveWithConfirm() {
        val media = scanned()
        val favourites = AppDatabase.getInstance(context).favoriteDao()
        // Two favourites are written straight to the database; the page should list both.
        runBlocking { media.take(2).forEach { favourites.add(FavoriteMediaEntity(it.uri.toString(), 1L)) } }
        compose.openHomeTile("收藏")
        compose.awaitText("2 个文件")
        compose.onAllNodes(hasContentDescription("取消收藏")).onFirst().performClick()
        compose.awaitText("从收藏中移除吗")
        // Matching the clickable node picks the dialog's confirm button rather than the icon with
        // the same description.
        compose.onNode(hasText("取消收藏") and hasClickAction()).performClick()
        compose.awaitText("1 个文件", 5_000)
        assertEquals(1, runBlocking { favourites.allUris() }.size)
    }
}
