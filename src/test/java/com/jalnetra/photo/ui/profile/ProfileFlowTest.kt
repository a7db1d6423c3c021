/*
 * Drives the mine tab and its sub-pages through MainActivity against the local API server,
 * checking that setting choices reach SettingsStore, and that sign-in, feedback, announcements,
 * help and the legal pages exchange the expected data with the server. Both test classes chain
 * ApiServerRule outside AppStartSetup outside the compose rule, so the server and the prepared
 * start state exist before the activity launches. Every test enters through openMineTab, which
 * first gives the IO threads loopers and then dismisses the announcement dialog. signIn logs in
 * through PhotoApi and the server's recorded code rather than through the UI, then stores the
 * session.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.ApiServerRule
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.leaveCrashReport
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.mainActivityRule
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.privacy.LegalUrls
import com.jalnetra.photo.ui.theme.AppThemePreset
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.PhotoApiServer

/** The mine tab and its sub-pages from MainActivity, against the replacement server. */
// A tall screen keeps every row of the mine tab and the sub-pages composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ProfileFlowTest {
    private val api = ApiServerRule()
    private val compose = mainActivityRule()
    /**
     * The server is the outermost rule, so it is up before the start state is prepared and the
     * activity launches, and it is torn down last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(AppStartSetup()).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun mineTabSignedOutHeroSettingPersistsAndGesturesNeedMembership() {
        compose.openMineTab()
        compose.awaitText("登录后可开通会员")
        // The value is read before the toggle, so the wait below checks for a change from whatever
        // the store held rather than assuming a default.
        val immersive = runBlocking { SettingsStore(context).immersiveBackground.first() }
        compose.click("沉浸式背景")
        // Each poll reads the DataStore flow's current value with first(), blocking briefly, until
        // it differs from the value read before the click or 30 seconds pass.
        compose.waitUntil(30_000) { runBlocking { SettingsStore(context).immersiveBackground.first() } != immersive }
        // [GATE] custom gestures are for members: a signed-out user gets the membership prompt.
        compose.click("手势设置")
        compose.awaitText("去开通")
    }

    @Test fun recycleBinSwipeAxisAndThemeSettingsPersist() {
        val settings = SettingsStore(context)
        compose.openMineTab()
        // Each pair of clicks opens a setting's choices and picks one; the wait that follows
        // confirms the choice reached storage, not just the screen.
        compose.click("回收站模式"); compose.click("关闭")
        compose.waitUntil(30_000) { runBlocking { !settings.recycleBin.first() } }
        compose.click("滑动方式"); compose.click("方向锁定")
        compose.waitUntil(30_000) { runBlocking { settings.swipeAxisLocked.first() } }
        // The theme is chosen by the preset's label, but the stored value is compared with the
        // preset's enum name.
        compose.click("外观主题"); compose.click(AppThemePreset.HERB.label)
        compose.waitUntil(30_000) { runBlocking { settings.appTheme.first() } == AppThemePreset.HERB.name }
    }

    @Test fun announcementsOpenTheirDetailAndThePrivacyPageLoadsItsDocument() {
        compose.openMineTab()
        compose.click("公告"); compose.awaitText("Announcement 1")
        compose.click("Announcement 1"); compose.awaitText("Announcement text 1")
        // Two back presses leave the announcement detail and then the list, returning to the mine
        // tab where the next row is clicked.
        repeat(2) { compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        compose.click("应用与隐私"); compose.click("隐私政策")
        // The privacy page's WebView is found by walking the view tree, and Robolectric's shadow
        // records the last URL each WebView loaded.
        compose.waitUntil(30_000) { webViews().any { shadowOf(it).lastLoadedUrl == LegalUrls.PRIVACY } }
        // A favicon that fails to load leaves the loaded page in view.
        val favicon = object : WebResourceRequest {
            // Keeps the privacy URL's scheme and host but replaces its path, so the request is for
            // a resource of the same site.
            override fun getUrl(): Uri = Uri.parse(LegalUrls.PRIVACY).buildUpon().path("favicon.ico").build()
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The error object is null; each WebView's client gets the failure, and the check below
        // expects no load-failed message.
        webViews().forEach { it.webViewClient.onReceivedError(it, favicon, null) }
        compose.onAllNodesWithText("页面加载失败").assertCountEquals(0)
    }

    private fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        // Depth-first over the view tree: a WebView is collected without looking inside it, and
        // other ViewGroups are searched child by child.
        fun walk(view: View) { if (view is WebView) found += view else if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) } }
        // Runs inside onActivity, so the window's views are read on the main thread.
        compose.activityRule.scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    @Test fun phoneLoginNeedsConsentSendsCodeSignsInAndLogsOut() {
        compose.openMineTab()
        compose.click("登录 / 注册")
        compose.awaitText("验证码登录")
        // The first text field takes the phone number; the code field is index 1, further down.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13800000000")
        compose.click("获取验证码")
        compose.awaitText("请先阅读并勾选下方协议")
        // Without consent the page shows the hint and the server has issued no code for this
        // number.
        assertNull(api.server.lastSmsCode("13800000000"))
        compose.onNode(hasText("我已阅读并同意", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        compose.click("获取验证码")
        compose.waitUntil(10_000) { api.server.lastSmsCode("13800000000") != null }
        // The code is read back from the server's record, so the test types whatever the server
        // generated.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(api.server.lastSmsCode("13800000000"))
        compose.click("登录 / 注册")
        compose.awaitText("退出登录")
        // The second click confirms sign-out; afterwards the signed-out prompt returns and the
        // stored session is null.
        compose.click("退出登录"); compose.click("退出")
        compose.awaitText("登录后可开通会员")
        assertNull(AuthSessionStore.session.value)
    }

    @Test fun feedbackSubmitsAndHelpAndUpdateLogLoad() {
        compose.openMineTab()
        compose.click("问题反馈与诊断")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("feedback one")
        compose.click("提交反馈")
        compose.awaitText("反馈已提交")
        // The server records each feedback body, so the assertion finds the typed text among them.
        assertTrue(api.server.received("feedback").any { it["content"] == "feedback one" })
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.click("使用帮助")
        compose.awaitText("Help article 1"); compose.click("Help article 1")
        compose.awaitText("Help text 1")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.click("应用与隐私"); compose.click("更新日志")
        compose.awaitText("Changelog text 1")
    }

    @Test fun feedbackWithLogsOffSendsTheCrashReportWithoutLogLines() {
        compose.openMineTab()
        // The crash report is left before the feedback page opens, so a report exists when
        // feedback is submitted.
        leaveCrashReport(context)
        compose.click("问题反馈与诊断")
        compose.click("附带操作日志")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("feedback two")
        compose.click("提交反馈")
        compose.awaitText("反馈已提交")
        // Exactly one crash upload must arrive (single() fails otherwise), and with logs turned
        // off its operation trail is empty.
        assertEquals(emptyList<Any>(), api.server.received("crashes").single()["operationTrail"])
        assertEquals(false, api.server.received("feedback").single()["includeOperationLogs"])
    }
}

// Under the compose test harness an effect resumes on the IO thread that answered it (in the
// app it resumes on Main), so every IO thread gets a looper for the pages' toasts.
private fun loopersForIoThreads() = runBlocking {
    val all = CountDownLatch(64)
    // Every coroutine counts down and then waits on the latch, so all 64 must be running at once
    // before any finishes; that holds 64 IO threads at the same time and prepares a looper on
    // each, instead of letting one thread be reused for every task. Looper.prepare throws on a
    // thread that already has one, hence the check.
    repeat(64) { launch(Dispatchers.IO) { if (Looper.myLooper() == null) Looper.prepare(); all.countDown(); all.await() } }
}

/**
 * Takes the first node whose text matches, so a label that appears more than once still resolves.
 */
private fun AndroidComposeTestRule<*, *>.click(text: String) = onAllNodesWithText(text)[0].performClick()

/** Dismisses the server's announcement and opens the mine tab. */
private fun AndroidComposeTestRule<*, *>.openMineTab() {
    // The loopers must exist before any page work runs on an IO thread.
    loopersForIoThreads()
    awaitText("知道了"); click("知道了")
    click(Tab.MINE.label)
}

/**
 * Requests the SMS code, reads it from the server, logs in with it, and saves the returned session
 * to AuthSessionStore; the default number matches the one the UI login test uses.
 */
private fun signIn(server: PhotoApiServer, phone: String = "13800000000") = runBlocking {
    PhotoApi.sendLoginSms(phone)
    AuthSessionStore.save(ApplicationProvider.getApplicationContext(), PhotoApi.loginWithPhone(ApplicationProvider.getApplicationContext(), phone, server.lastSmsCode(phone)))
}

/** The membership centre from the mine tab. (On the tall screen above its redeem dialog never goes idle.) */
@RunWith(RobolectricTestRunner::class)
class MembershipPageTest {
    private val api = ApiServerRule()
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(AppStartSetup()).around(compose)

    @Test fun membershipListsPlansPurchaseEndsUnpaidRedeemRefused() {
        // The user is signed in before the mine tab opens, so the membership entry belongs to a
        // logged-in account.
        signIn(api.server)
        compose.openMineTab()
        compose.click("开通会员")
        // The plans and benefit come from the server's content, so each is awaited before the
        // purchase is tried.
        listOf("Plan 1", "Plan 2", "Benefit 1").forEach { compose.awaitText(it) }
        // [GATE] the billing stand-in answers unpaid: the user stays a non-member.
        compose.click("支付宝支付")
        // The toast is polled because the payment result arrives asynchronously.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "已取消支付" }
        assertEquals(false, AuthSessionStore.session.value!!.user.isVip)
        compose.click("兑换码")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ABC123")
        compose.click("立即兑换")
        // The server's refusal message appears, and the session still holds a non-member user.
        compose.awaitText("This code cannot be redeemed")
        assertEquals(false, AuthSessionStore.session.value!!.user.isVip)
    }
}
