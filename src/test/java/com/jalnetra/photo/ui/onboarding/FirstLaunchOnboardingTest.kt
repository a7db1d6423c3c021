package com.jalnetra.photo.ui.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalnetra.photo.MediaAccessState
import com.jalnetra.photo.ui.hostedComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** First launch as FirstLaunchContent calls it: consent, permission explainer, guide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class FirstLaunchOnboardingTest {
    private val rules = hostedComposeRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second
    private var completed = 0
    private var declined = 0
    private var requested = 0

    private fun start() = compose.setContent {
        FirstLaunchOnboarding(
            mediaAccess = MediaAccessState(),
            mediaPermissionResultToken = 0,
            onRequestMediaAccess = { requested++ },
            onDeclinePrivacy = { declined++ },
            onComplete = { completed++ },
        )
    }

    @Test
    fun acceptingLeadsThroughExplainerAndGuide() {
        start()
        // [GATE] Agreeing does nothing until the consent box is ticked.
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("欢迎使用轻相册").assertIsDisplayed()
        compose.onNodeWithText("我已阅读并同意").performScrollTo().performClick()
        compose.onNodeWithText("同意并继续").performClick()

        compose.onNodeWithText("访问照片与视频").assertIsDisplayed()
        compose.onNodeWithText("暂不授权").performClick()
        compose.onNodeWithText("滑动即可整理").assertIsDisplayed()
        compose.onNodeWithText("左右滑动保留或删除").assertIsDisplayed()
        // The pager keeps the next page composed too, so page 0's button is the first match.
        compose.onAllNodesWithText("跳过引导").onFirst().performClick()
        assertEquals(1, completed)
        assertEquals(0, requested)
    }

    @Test
    fun decliningAsksThenExits() {
        start()
        compose.onNodeWithText("不同意").performClick()
        compose.onNodeWithText("还差最后一步").assertIsDisplayed()
        compose.onNodeWithText("我再想想").performClick()
        assertEquals(0, declined)
        compose.onNodeWithText("不同意").performClick()
        compose.onNodeWithText("退出应用").performClick()
        assertEquals(1, declined)
        assertEquals(0, completed)
    }
}
