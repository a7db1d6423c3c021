package com.jalnetra.photo.ui.achievement

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.AchievementRepository
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.hostedComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** After organizing, the achievements page shows the totals and a badge's detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class AchievementScreenTest {
    private val rules = hostedComposeRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun organizedItemsShowTotalsAndBadgeDetail() {
        val repository = AchievementRepository(context)
        val items = (1L..3L).map {
            MediaItem(it, Uri.parse("content://media/external/images/media/$it"), "p$it.jpg", MediaType.PHOTO, it, 1000L * it, 10, 10)
        }
        val overview = runBlocking {
            repository.initialize()
            repository.organize(items, "KEEP")
            repository.observeOverview().first()
        }
        compose.setContent { AchievementScreen(overview = overview, onBack = {}) }

        compose.onNodeWithText("3 项").assertIsDisplayed()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("整理成就"))
        compose.onNodeWithText("整理成就").performClick()

        // The organize series opens on its next rung, with the first one already unlocked.
        compose.onNodeWithText("还差 97").assertIsDisplayed()
        compose.onNodeWithText("整理系列  1/7").assertIsDisplayed()
        compose.onNode(hasText("首次整理") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(" 解锁", substring = true).assertIsDisplayed()
        compose.onAllNodesWithText("还差 97").assertCountEquals(0)
        compose.onNodeWithText("知道了").performClick()
        compose.onAllNodesWithText("整理系列  1/7").assertCountEquals(0)
    }
}
