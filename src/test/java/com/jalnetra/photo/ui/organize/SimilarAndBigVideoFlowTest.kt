package com.jalnetra.photo.ui.organize

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.jalnetra.photo.MainActivity
import com.jalnetra.photo.ApiServerRule
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.remote.RemoteAuthSession
import com.jalnetra.photo.data.remote.RemoteAuthUser
import com.jalnetra.photo.mainActivityRule
import com.jalnetra.photo.scenePhoto
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboIntentSender

/** Similar photos from the home card, with a group the analysis made from two near-duplicate photos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
class SimilarPhotosFlowTest {
    private val setup = AppStartSetup()
    private val photos = object : ExternalResource() {
        override fun before() = listOf(0, 2).forEach { shift ->
            ImageIO.write(scenePhoto(shift), "png", File(setup.storage, "DCIM/Camera/IMG_$shift.png").apply { parentFile!!.mkdirs() })
        }
    }
    // Effects run on the test thread (a standard test dispatcher), as they run on the main thread in
    // the app: the delete's completion toast needs a looper.
    private val compose = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(Intent.ACTION_MAIN).setClassName("com.jalnetra.photo", "com.jalnetra.photo.MainActivity")),
        StandardTestDispatcher(),
    ) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }
    private val api = ApiServerRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(setup).around(photos).around(compose)

    @Test
    fun startActivatesTheDeviceAndTheAnalysisReportsItsGroupCount() {
        // app/active at a start with onboarding done; the group count once the analysis has grouped the photos.
        // The scan and the analysis's hand-offs run on the main looper, which the wait lets run.
        compose.waitUntil(90_000) { compose.waitForIdle(); api.server.received("similarity-groups").isNotEmpty() }
        assertEquals(1, (api.server.received("similarity-groups").single()["similarityGroups"] as Number).toInt())
        assertEquals(1, api.server.received("active").size)
        // The completed analysis made the index current: the similar page offers no update.
        compose.onNodeWithText("相似照片").performClick()
        compose.awaitText("排除")
        compose.onAllNodes(hasText("有新照片未分析")).assertCountEquals(0)
    }

    @Test
    fun groupFromAnalysisExcludeRestoreAndDeleteMarked() {
        compose.awaitText("点此调整阈值后再查看")
        compose.onNodeWithText("相似照片").performClick()
        compose.awaitText("排除", 90_000)

        compose.onNodeWithText("排除").performClick()
        compose.awaitText("暂无相似照片")
        // With native text measuring the undo chip lies past the edge of the sideways chip row.
        compose.onNodeWithText("撤销排除").performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("排除", 90_000)

        // Mark one photo of the group and delete it: the system delete request names it.
        val thumbnail = hasClickAction() and hasAnySibling(hasText("推荐保留"))
        compose.waitUntil(10_000) { compose.onAllNodes(thumbnail).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(thumbnail).onFirst().performClick()
        compose.awaitText("已标记 1 张")
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        var request: org.robolectric.shadows.ShadowActivity.IntentSenderRequest? = null
        compose.waitUntil(10_000) {
            compose.activityRule.scenario.onActivity { request = shadowOf(it).lastIntentSenderRequest }
            request != null
        }
        val asked = shadowOf((request!!.intentSender as RoboIntentSender).pendingIntent).savedIntent.clipData!!
        assertEquals(1, asked.itemCount)
        val resolver = ApplicationProvider.getApplicationContext<Application>().contentResolver
        resolver.delete(asked.getItemAt(0).uri, null, null)
        compose.activityRule.scenario.onActivity { it.activityResultRegistry.dispatchResult(request!!.requestCode, Activity.RESULT_OK, null) }
        compose.awaitText("暂无相似照片")
        assertEquals(1, File(setup.storage, "DCIM/Camera").list()!!.size)
    }
}

/** Big videos over the size threshold, compression for a member, and deleting the original. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the compression profile dialog's buttons sit below Robolectric's default 470dp.
@Config(qualifiers = "w400dp-h900dp")
class BigVideoFlowTest {
    private val setup = AppStartSetup()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val video = object : ExternalResource() {
        // A one-second ffmpeg clip grown past 50 MB with an MP4 `free` box.
        override fun before() {
            val file = File(setup.storage, "Movies/trip.mp4").apply { parentFile!!.mkdirs() }
            val made = ProcessBuilder(
                "ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=1",
                "-c:v", "libx264", "-preset", "ultrafast", file.path,
            ).inheritIO().start().waitFor()
            check(made == 0)
            RandomAccessFile(file, "rw").use { f ->
                val start = f.length()
                val size = 60_000_000L
                f.seek(start); f.writeInt(size.toInt()); f.write("free".toByteArray()); f.setLength(start + size)
            }
        }
    }
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(video).around(compose)

    private fun openBigVideos() {
        compose.awaitText("超大视频")
        compose.onNodeWithText("超大视频").performClick()
        // Onboarded users count the page guide as seen, so the list shows at once.
        compose.awaitText("按大小")
    }

    @Test
    fun thresholdDialogListsTheVideoOverIt() {
        compose.awaitText("点此调整阈值后再查看")
        openBigVideos()
        compose.onNodeWithText("trip.mp4").assertDoesNotExist()
        compose.onNodeWithText("≥ 512 MB").performClick()
        compose.onNodeWithText("50M").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.awaitText("trip.mp4")
        compose.onNodeWithText("≥ 50 MB").assertExists()
    }

    @Test
    fun memberCompressesThenDeletesTheOriginalToTheRecycleBin() {
        // [GATE] compression is for members: the test signs in a VIP session.
        AuthSessionStore.save(app, RemoteAuthSession("token", "", RemoteAuthUser("u1", "测试", null, "VIP", null)))
        runBlocking { SettingsStore(app).setVideoThresholdMb(50) }
        compose.awaitText("1 项 ·")
        openBigVideos()
        compose.onNodeWithText("压缩").performClick()
        compose.onNodeWithText("加入压缩队列").performClick()
        compose.awaitText("压缩任务 1")
        compose.onNodeWithText("压缩任务", substring = true).performClick()
        compose.awaitText("→", 120_000)

        compose.onNodeWithText("删除原视频").performClick()
        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithText("去处理").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("移入回收站") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("移入回收站") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { runBlocking { AppDatabase.getInstance(app).organizeDao().observeByStatus("DELETE").first() }.size == 1 }
        assertTrue(File(setup.storage, "Movies/trip.mp4").exists())
        assertFalse(compose.onAllNodes(hasText("trip.mp4")).fetchSemanticsNodes().isNotEmpty())
    }
}
