package com.jalnetra.photo.ui.achievement

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.data.local.AchievementEvent
import com.jalnetra.photo.domain.summarizeAchievementSession
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.mainActivityRule
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.home.MediaViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** After organizing, the achievements page from the mine tab shows the totals and a badge's detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class AchievementScreenTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(
        AppStartSetup(files = (1..3).map { "DCIM/Camera/IMG_$it.jpg" })
    ).around(compose)

    @Test
    fun organizedItemsShowTotalsAndBadgeDetail() {
        // The organize pages hand their results to the app's view model; here all three are kept.
        val viewModel = ViewModelProvider(compose.activity)[MediaViewModel::class.java]
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.media.value.size == 3 }
        viewModel.saveOrganizeResults(viewModel.media.value, OrganizeStatus.KEEP)
        compose.onNodeWithText(Tab.MINE.label).performClick()
        compose.awaitText(" · 连续")
        compose.onNodeWithText(" · 连续", substring = true).performClick()
        compose.awaitText("3 项")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("整理成就"))
        compose.onNodeWithText("整理成就").performClick()
        // The organize series opens on its next rung, with the first one already unlocked.
        compose.onNodeWithText("还差 97").assertExists()
        compose.onNodeWithText("整理系列  1/7").assertExists()
        compose.onNode(hasText("首次整理") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(" 解锁", substring = true).assertExists()
        compose.onNodeWithText("还差 97").assertDoesNotExist()
    }

    @Test
    fun aSessionsDeletesCountInFullAfterEarlierCompressionOutput() {
        fun event(id: String, kind: String, bytes: Long, at: Long) = AchievementEvent(id, id, "content://media/$id", kind, "", bytes, at)
        // Before the session a compression wrote more than was deleted; the session then deletes 250 bytes.
        val events = listOf(event("a", "DELETE", 100, 1), event("b", "OUTPUT", 400, 2), event("c", "DELETE", 250, 20))
        assertEquals(250L, summarizeAchievementSession(events, sessionStart = 10, scopeUris = setOf("content://media/c")).releasedBytes)
    }
}
