/*
 * Drives swipe sorting end to end through the main activity over seven seeded files: two camera
 * photos, two screenshots, one saved photo and two videos. A session opens either from home's 截图
 * entry or by multi-selecting tiles in a tab and tapping 整理. Results are read as organize records
 * counted by status (DELETE, KEEP, ALBUM), as on-screen counters, as tags and as the MediaStore
 * relative path. The rules run in order: seed files, wipe the database, then start the activity.
 * Every count check idles the main looper, so the app's pending writes can finish.
 */
package com.jalnetra.photo.ui.organize

import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.data.auth.DailyOrganizeQuota
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.mainActivityRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Through MainActivity: swipe sorting opened from home (截图) and from the album and video tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OrganizeFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val compose = mainActivityRule()
    /**
     * Two files in each of Camera, Screenshots and Movies, plus one in Saved; home's 截图 entry
     * works on the two screenshots.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(
        AppStartSetup(files = listOf("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "Pictures/Screenshots/Screenshot_1.jpg", "Pictures/Screenshots/Screenshot_2.jpg", "Pictures/Saved/P.jpg", "Movies/V.mp4", "Movies/W.mp4"))
    ).around(object : ExternalResource() {
        // The app's database outlives a test in this process, and the MediaStore hands out the same ids again.
        override fun before() = Thread { AppDatabase.getInstance(context).clearAllTables() }.run { start(); join() }
    }).around(compose)
    /**
     * A getter, so each use fetches the DAO again from the singleton.
     */
    private val dao get() = AppDatabase.getInstance(context).organizeDao()

    /**
     * countByStatus suspends, so runBlocking bridges it into the wait conditions.
     */
    private fun count(status: String) = runBlocking { dao.countByStatus(status) }
    // The app's writes resume on the main looper (the organize lock is released there), so each check lets it run.
    private fun awaitCount(status: String, n: Int) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); count(status) == n }
    private fun card() = compose.onNodeWithTag("swipe_card")

    private fun openScreenshots() {
        compose.awaitText("共 2 张")
        compose.onNodeWithText("截图").performClick()
        // 1 / 2 means the first of the two screenshots is on top.
        compose.awaitText("1 / 2")
    }

    private fun openFromTab(tab: String, vararg names: String) {
        // The scan has finished: a later media list would start the session afresh.
        compose.awaitText("共 2 张")
        compose.onNode(hasText(tab) and hasClickAction()).performClick()
        // Waits for the first tile, long-clicks it to start selection, then clicks the rest; the
        // queue size equals the number of names given.
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(names[0])).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(names[0]).performTouchInput { longClick() }
        names.drop(1).forEach { compose.onNodeWithContentDescription(it).performClick() }
        compose.onNodeWithText("整理").performClick()
        compose.awaitText("1 / ${names.size}")
    }

    @Test
    fun photoSwipeLeftDeletesUndoRestoresRightKeeps() {
        openFromTab("相册", "IMG_1.jpg", "IMG_2.jpg")
        // A left swipe writes a DELETE record; undo removes it and brings back the first card, and
        // a right swipe then writes KEEP.
        card().performTouchInput { swipeLeft() }
        awaitCount("DELETE", 1)
        compose.onNodeWithTag("swipe_undo").performClick()
        awaitCount("DELETE", 0)
        compose.awaitText("1 / 2")
        card().performTouchInput { swipeRight() }
        awaitCount("KEEP", 1)
    }

    @Test
    fun videoSwipeDeletesAndUndoRestores() {
        openFromTab("视频", "V.mp4", "W.mp4")
        card().performTouchInput { swipeLeft() }
        awaitCount("DELETE", 1)
        compose.onNodeWithTag("swipe_undo").performClick()
        awaitCount("DELETE", 0)
    }

    @Test
    fun screenshotsOpenFromHomeAndCountAsOrganized() {
        openScreenshots()
        card().performTouchInput { swipeRight() }
        awaitCount("KEEP", 1)
        compose.onNodeWithTag("swipe_close").performClick()
        // The close returns home, where the one kept screenshot counts as 1 of 2 organized.
        compose.awaitText("已整理 1/2 张")
    }

    @Test
    fun categorizeMovesIntoAFolderAndTags() {
        openScreenshots()
        // A held drag (the strip animates, so the clock is held too) shows the folder strip naming each folder.
        compose.mainClock.autoAdvance = false
        // Down near the top and moved to the center without lifting, so the drag is still held.
        card().performTouchInput { down(Offset(centerX, top + 10f)); moveTo(Offset(centerX, centerY)) }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("Saved", useUnmergedTree = true).assertExists()
        // The finger is lifted and the clock released before the real downward swipe that opens
        // the categorize sheet.
        card().performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        card().performTouchInput { swipeDown(startY = top + 10f, endY = centerY) }
        compose.onNodeWithText("添加标签（可选）").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("旅行")
        compose.onNodeWithText("添加").performClick()
        compose.onAllNodesWithText("全部文件夹").onFirst().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Saved")
        // Picks the Saved folder row rather than the text field that now holds "Saved".
        compose.onNode(hasText("Saved") and !hasSetTextAction()).performClick()
        awaitCount("ALBUM", 1)
        // single holds because the tables were wiped before the test and only this item has been
        // sorted.
        val uri = runBlocking { dao.allUris() }.single()
        assertEquals(listOf("旅行"), runBlocking { MediaTagStore.tagsFor(context, uri) }.map { it.name })
        // The category move must change the item's MediaStore row, so its relative path is read
        // back from the provider.
        context.contentResolver.query(android.net.Uri.parse(uri), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Pictures/Saved/", it.getString(0))
        }
    }

    @Test
    fun overviewBatchKeepsTheSelection() {
        openScreenshots()
        // An upward swipe from near the bottom opens the overview with nothing selected, 0 of 2.
        card().performTouchInput { swipeUp(startY = bottom - 10f, endY = centerY) }
        compose.awaitText("已选 0 / 2")
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithTag("overview_keep").performClick()
        awaitCount("KEEP", 2)
    }

    /** One visit: the first screenshot is categorized into Saved, the overview keeps the other. */
    private fun categorizeOneAndKeepTheOther() {
        openScreenshots()
        card().performTouchInput { swipeDown(startY = top + 10f, endY = centerY) }
        compose.onAllNodesWithText("全部文件夹").onFirst().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Saved")
        compose.onNode(hasText("Saved") and !hasSetTextAction()).performClick()
        awaitCount("ALBUM", 1)
        // The move rescans the media, and the queue goes on with the one item left.
        compose.awaitText("1 / 1")
        card().performTouchInput { swipeUp(startY = bottom - 10f, endY = centerY) }
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithTag("overview_keep").performClick()
        // The summary counts both items as organized, one of them categorized and none deleted.
        compose.awaitText("已整理 2 项 · 归纳 1 · 删除 0")
    }

    @Test
    fun completionCountsCategorizedAndOverviewKeptItems() {
        categorizeOneAndKeepTheOther()
        compose.onNodeWithText("重新整理").performClick()
        // 重新整理 removes the visit's ALBUM and KEEP records and restarts the queue at 1 / 2.
        awaitCount("ALBUM", 0)
        awaitCount("KEEP", 0)
        compose.awaitText("1 / 2")
    }

    @Test
    fun theVisitIsOneAchievementSessionAndTheCategorizeCountsAsArchived() {
        categorizeOneAndKeepTheOther()
        compose.onNodeWithText("查看成就").performClick()
        // The achievement data is written off the test thread, so each poll idles the main looper;
        // one node must carry both texts.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(hasText("归纳成就") and hasText("初次归纳")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("查看全部").performClick()
        // Scrolls the list until 一气呵成 is composed; 2 / 100 counts the two items sorted in the
        // single visit.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("一气呵成"))
        compose.onNode(hasText("一气呵成") and hasText("2 / 100")).assertExists()
    }

    @Test
    fun dailyQuotaStopsANonMember() {
        // [GATE] today's free quota is already used up by other items.
        repeat(DailyOrganizeQuota.FREE_DAILY_LIMIT) { DailyOrganizeQuota.record(context, "content://earlier/$it") }
        openScreenshots()
        card().performTouchInput { swipeRight() }
        compose.awaitText("去开通")
        assertEquals(0, count("KEEP"))
    }

    @Test
    fun guidePracticeThenCompletionSummary() {
        // A user who has not practised the gestures yet.
        runBlocking { SettingsStore(context).setGestureGuideCompleted(0) }
        openScreenshots()
        compose.awaitText("试试向左或向右滑动")
        card().performTouchInput { swipeRight() }
        compose.awaitText("很好，再试试上下滑动")
        // The practice swipe still sorts the first screenshot, so the queue moves to 2 / 2 and the
        // summary later counts two items, one of them deleted.
        compose.awaitText("2 / 2")
        card().performTouchInput { swipeLeft() }
        compose.awaitText("已整理 2 项 · 归纳 0 · 删除 1")
        compose.awaitText("本次释放")
        compose.onNodeWithText("去回收站").assertExists()
        // 重新整理 undoes the session's records and starts it again.
        compose.onNodeWithText("重新整理").performClick()
        awaitCount("DELETE", 0)
        compose.awaitText("1 / 2")
    }
}
