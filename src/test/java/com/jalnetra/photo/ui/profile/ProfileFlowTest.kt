package com.jalnetra.photo.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.ui.theme.AppThemePreset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.PhotoApiServer

/** The mine tab and its sub-pages as the router calls them, against the replacement server. */
// A tall screen keeps every row of the mine tab and the feedback page composed and on screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ProfileFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = SettingsStore(context)
    private lateinit var server: PhotoApiServer
    private val configuredBase = System.getProperty(BASE_URL)

    @Before fun start() {
        server = PhotoApiServer.start(0)
        System.setProperty(BASE_URL, server.baseUrl())
        AuthSessionStore.clear(context)
        loopersForIoThreads()
    }

    // Under the compose test harness an effect resumes on the IO thread that answered it (in the
    // app it resumes on Main), so every IO thread gets a looper for the pages' toasts.
    private fun loopersForIoThreads() = runBlocking {
        val all = CountDownLatch(64)
        repeat(64) { launch(Dispatchers.IO) { if (Looper.myLooper() == null) Looper.prepare(); all.countDown(); all.await() } }
    }

    @After fun stop() {
        server.stop()
        configuredBase?.let { System.setProperty(BASE_URL, it) } ?: System.clearProperty(BASE_URL)
    }

    // The app's manifest names no bare ComponentActivity, so the host is built directly.
    private fun setContent(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    private fun signIn(phone: String = "13800000000") = runBlocking {
        PhotoApi.sendLoginSms(phone)
        AuthSessionStore.save(context, PhotoApi.loginWithPhone(context, phone, server.lastSmsCode(phone)))
    }

    private fun mineTab(onOpen: (String) -> Unit = {}) = setContent {
        ProfileScreen(
            rememberLazyListState(), 0, 0L, 3, 0L, false, true,
            { onOpen("help") }, { onOpen("announcements") }, { onOpen("feedback") }, { onOpen("login") },
            { onOpen("membership") }, { onOpen("more") }, { onOpen("theme") }, { onOpen("folders") },
            { onOpen("recycle") }, { onOpen("archive") }, { onOpen("achievements") }, { onOpen("activity $it") },
            0, 10, 0,
        )
    }

    private fun page(page: ProfileSubPage, onBackToLogin: () -> Unit = {}) = setContent {
        ProfileSupportPage(page, {}, null, null, onBackToLogin, {}, {}, {})
    }

    @Test fun mineTabSignedOutHeroAndSettingsPersist() {
        val opened = mutableListOf<String>()
        mineTab { opened += it }
        click("登录 / 注册")
        click("沉浸式背景")
        click("滑动方式"); click("方向锁定")
        click("回收站模式"); click("关闭")
        // Custom gestures are for members: a signed-out user gets the membership prompt.
        click("手势设置"); shows("自定义手势"); click("去开通")
        rule.waitUntil(5_000) { runBlocking { settings.swipeAxisLocked.first() && !settings.recycleBin.first() } }
        assertEquals(true, runBlocking { settings.immersiveBackground.first() })
        assertEquals(listOf("login", "membership"), opened)
    }

    @Test fun themePickerSavesPreset() {
        page(ProfileSubPage.THEME)
        click(AppThemePreset.HERB.label)
        rule.waitUntil(5_000) { runBlocking { settings.appTheme.first() } == "HERB" }
    }

    @Test fun phoneLoginNeedsConsentSendsCodeAndSignsIn() {
        var done = false
        page(ProfileSubPage.LOGIN) { done = true }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("13800000000")
        click("获取验证码")
        shows("请先阅读并勾选下方协议")
        assertEquals(null, server.lastSmsCode("13800000000"))
        rule.onNode(hasText("我已阅读并同意", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        click("获取验证码")
        rule.waitUntil(10_000) { server.lastSmsCode("13800000000") != null }
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(server.lastSmsCode("13800000000"))
        click("登录 / 注册")
        rule.waitUntil(10_000) { done }
        assertNotNull(AuthSessionStore.session.value)
    }

    @Test fun logoutClearsSession() {
        signIn()
        mineTab()
        click("退出登录"); click("退出")
        rule.waitUntil(10_000) { AuthSessionStore.session.value == null }
    }

    @Test fun feedbackSubmitsAndLists() {
        page(ProfileSubPage.FEEDBACK)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("feedback one")
        click("提交反馈")
        shows("反馈已提交")
        rule.waitUntil(10_000) { runBlocking { PhotoApi.listFeedback(context) }.any { it.content == "feedback one" } }
    }

    @Test fun helpUpdateLogAndLegalPagesLoad() {
        val current = mutableStateOf(ProfileSubPage.HELP)
        setContent { ProfileSupportPage(current.value, {}, null, null, {}, {}, {}, {}) }
        shows("Help article 1"); click("Help article 1"); shows("Help text 1")
        current.value = ProfileSubPage.UPDATE_LOG
        shows("1.1.2"); shows("Changelog text 1")
        current.value = ProfileSubPage.MORE
        click("隐私政策")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("查看个人信息处理与权限说明").fetchSemanticsNodes().isEmpty() }
        shows("隐私政策")
    }

    private companion object { const val BASE_URL = "photo.api.baseUrl" }
}
