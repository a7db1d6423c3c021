/*
 * Composes BigVideoStrategy's content for one 300 MiB video in a bare activity, with every
 * callback stubbed. It checks that when compression is not allowed, tapping 压缩 prompts for
 * membership instead of queuing. show builds and sets up the activity through Robolectric, then
 * sets the content. The empty compose rule finds that content. membershipPrompts counts calls to
 * onMembershipRequired. dismissGuide has to run first, because the first-use guide may cover the
 * screen.
 */
package com.jalnetra.photo.ui.organize

import android.net.Uri
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.organize.strategies.BigVideoStrategy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The big-video screen as OrganizeScreen builds it for OrganizeTask.BigVideo (the member flow runs through MainActivity in BigVideoFlowTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BigVideoStrategyTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes, above the 100 MB thresholdMb that show passes.
     */
    private val video = MediaItem(
        id = 7, uri = Uri.parse("content://media/external/video/media/7"), name = "trip.mp4", type = MediaType.VIDEO,
        added = 1_700_000_000, size = 300L * 1024 * 1024, width = 1920, height = 1080, durationMs = 120_000,
    )
    /**
     * JUnit makes a new instance for each test method, so the count starts at 0 in every test.
     */
    private var membershipPrompts = 0

    /**
     * member is passed as compressionAllowed; the stubs report success: enqueue returns true,
     * deleting a compressed video calls done(true), and deleting originals returns its input.
     */
    private fun show(member: Boolean) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
        BigVideoStrategy(
            listState = rememberLazyListState(), tasks = emptyList(), thresholdMb = 100, recycleBinEnabled = true, deletedUris = emptySet(),
            onSetThresholdMb = {}, onEnqueueCompression = { _, _ -> true },
            onCancelCompression = {}, onRetryCompression = {}, onClearFinishedTasks = {}, onDeleteCompressedVideo = { _, done -> done(true) },
            onDeleteOriginals = { it }, compressionAllowed = member, onMembershipRequired = { membershipPrompts++ },
        ).Content(listOf(video), emptySet(), { _, _ -> true }, {})
    }

    @Test
    fun compressionNeedsMembership() {
        show(member = false)
        dismissGuide()
        rule.onNodeWithText("压缩").performClick()
        // Exactly one prompt per tap.
        assertEquals(1, membershipPrompts)
        // The queue option never appears when membership is missing.
        rule.onNodeWithText("加入压缩队列").assertDoesNotExist()
    }

    // The first-use guide shows once per settings store, which outlives a single test here.
    private fun dismissGuide() {
        // Idles first so that a guide that is going to show has composed before the check.
        rule.waitForIdle()
        // fetchSemanticsNodes does not assert, so an absent guide is simply skipped.
        if (rule.onAllNodes(androidx.compose.ui.test.hasText("知道了")).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("知道了").performClick()
    }
}
