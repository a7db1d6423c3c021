package com.jalnetra.photo.ui.organize

import android.net.Uri
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.organize.strategies.BigVideoStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The big-video screen as OrganizeScreen builds it for OrganizeTask.BigVideo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BigVideoStrategyTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val video = MediaItem(
        id = 7, uri = Uri.parse("content://media/external/video/media/7"), name = "trip.mp4", type = MediaType.VIDEO,
        added = 1_700_000_000, size = 300L * 1024 * 1024, width = 1920, height = 1080, durationMs = 120_000,
    )
    private var threshold = 0
    private var deleted = emptyList<MediaItem>()
    private var membershipPrompts = 0

    private fun show(tasks: List<VideoCompressionTaskEntity> = emptyList(), member: Boolean = true) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
        BigVideoStrategy(
            listState = rememberLazyListState(), tasks = tasks, thresholdMb = 100, recycleBinEnabled = true, deletedUris = emptySet(),
            onSetThresholdMb = { threshold = it }, onEnqueueCompression = { _, _ -> true },
            onCancelCompression = {}, onRetryCompression = {}, onClearFinishedTasks = {}, onDeleteCompressedVideo = { _, done -> done(true) },
            onDeleteOriginals = { deleted = it; it }, compressionAllowed = member, onMembershipRequired = { membershipPrompts++ },
        ).Content(listOf(video), emptySet(), { _, _ -> true }, {})
    }

    @Test
    fun thresholdProfileDialogAndDeleteOriginal() {
        show()
        dismissGuide()
        rule.onNodeWithText("trip.mp4").assertExists()

        rule.onNodeWithText("≥ 100 MB").performClick()
        rule.onNodeWithText("200M").performClick()
        rule.onNodeWithText("确定").performClick()
        assertEquals(200, threshold)

        rule.onNodeWithText("压缩").performClick()
        rule.onNodeWithText("加入压缩队列").assertExists()
        rule.onNodeWithText("取消").performClick()

        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("去处理").performClick()
        rule.waitUntil(3_000) { rule.onAllNodesWithTextCount("移入回收站") > 0 }
        rule.waitForIdle()
        rule.onNodeWithText("移入回收站").performClick()
        assertEquals(listOf(video), deleted)
        rule.onNodeWithText("trip.mp4").assertDoesNotExist()
    }

    @Test
    fun compressionNeedsMembershipAndTaskListShowsFinishedTask() {
        val done = VideoCompressionTaskEntity(
            taskId = "t1", sourceUri = video.uri.toString(), sourceName = video.name, sourceSize = video.size, sourceDateModified = 0,
            profile = "BALANCED", targetHeight = 720, status = "COMPLETE", progress = 100, estimatedOutputSize = 0,
            actualOutputSize = 40L * 1024 * 1024, createdAt = 1, updatedAt = 2,
        )
        show(listOf(done), member = false)
        dismissGuide()
        rule.onNodeWithText("压缩").performClick()
        assertEquals(1, membershipPrompts)
        rule.onNodeWithText("加入压缩队列").assertDoesNotExist()

        rule.onNodeWithText("压缩任务").performClick()
        rule.onNodeWithText("→", substring = true).assertExists()
        rule.onNodeWithText("删除原视频").performClick()
        rule.onNodeWithText("完成").performClick()
        assertTrue(rule.onAllNodesWithTextCount("待删除 1 个", substring = true) > 0)
    }

    // The first-use guide shows once per settings store, which outlives a single test here.
    private fun dismissGuide() {
        rule.waitForIdle()
        if (rule.onAllNodesWithTextCount("知道了") > 0) rule.onNodeWithText("知道了").performClick()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring)).fetchSemanticsNodes().size
}
