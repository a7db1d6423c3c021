package com.jalnetra.photo.ui.onboarding

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalnetra.photo.ApiServerRule
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.mainActivityRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The first launch of MainActivity: consent, permission explainer, guide; declining exits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class FirstLaunchOnboardingTest {
    private val api = ApiServerRule()
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(AppStartSetup(onboarded = false)).around(compose)

    @Test
    fun acceptingLeadsThroughExplainerAndGuideIntoHomeOnce() {
        compose.awaitText("欢迎使用轻相册")
        // [GATE] Agreeing does nothing until the consent box is ticked.
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("欢迎使用轻相册").assertExists()
        compose.onNodeWithText("我已阅读并同意").performScrollTo().performClick()
        // The device is activated only once the user has consented.
        assertTrue(api.server.received("active").isEmpty())
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitUntil(10_000) { api.server.received("active").isNotEmpty() }
        compose.onNodeWithText("访问照片与视频").assertExists()
        compose.onNodeWithText("继续").performClick()
        compose.onNodeWithText("滑动即可整理").assertExists()
        // The pager keeps the next page composed too, so page 0's button is the first match.
        compose.onAllNodesWithText("跳过引导").onFirst().performClick()
        compose.awaitText("推荐整理")
        compose.activityRule.scenario.recreate()
        compose.awaitText("推荐整理")
        compose.onNodeWithText("欢迎使用轻相册").assertDoesNotExist()
    }

    @Test
    fun decliningShowsExitDialogAndExits() {
        compose.awaitText("不同意")
        compose.onNodeWithText("不同意").performClick()
        compose.onNodeWithText("还差最后一步").assertExists()
        val activity = compose.activity
        compose.onNodeWithText("退出应用").performClick()
        assertTrue(activity.isFinishing)
    }
}
