package com.jalnetra.photo

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.ocr.ScreenshotTextIndex
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.widget.WidgetDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity starts through PhotoApp on the home tab with its cards and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class ShellStartTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(
        AppStartSetup(files = listOf("DCIM/Camera/IMG_1.jpg", "Pictures/Screenshots/Screenshot_1.jpg", "Pictures/Screenshots/Screenshot_2.jpg"))
    ).around(compose)

    @Test
    fun startScansAndShowsHomeWithItsCardsAndTabs() {
        // The scan through MediaViewModel finds the two screenshots in the MediaStore.
        compose.awaitText("共 2 张")
        (listOf("推荐整理", "相似照片", "超大视频", "截图", "往年今日") + Tab.entries.map { it.label }).forEach { compose.awaitText(it) }
        // The results cards sit below the fold of the home list.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("回收站"))
        compose.onNodeWithText("整理结果").assertExists()
    }

    @Test
    fun tabSwitchesAndBackReturnsHome() {
        compose.awaitText("共 2 张")
        compose.onNodeWithText(Tab.ALBUM.label).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("推荐整理").assertDoesNotExist()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("推荐整理")
    }

    @Test
    fun onThisDayIsMembersOnly() {
        // [GATE] a non-member tapping 往年今日 gets the membership prompt, not the page.
        compose.awaitText("个瞬间")
        compose.onNodeWithText("往年今日").performClick()
        compose.onNodeWithText("去开通").assertExists()
    }
}

/** Without media access the home tab shows the access card; granting it and returning shows home. */
@RunWith(RobolectricTestRunner::class)
class MediaAccessCardTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppStartSetup(grantMedia = false)).around(compose)

    @Test
    fun deniedShowsCardAndGrantingScans() {
        compose.awaitText("需要访问照片和视频")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.awaitText("推荐整理")
        compose.onNodeWithText("需要访问照片和视频").assertDoesNotExist()
    }
}

/** The theme preset stored in settings sets the chrome: light presets ask for dark bar icons. */
@RunWith(RobolectricTestRunner::class)
class ThemePresetTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppStartSetup(theme = "MONO")).around(compose)

    @Test
    fun storedDarkPresetApplies() {
        compose.waitForIdle()
        compose.activityRule.scenario.onActivity {
            assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
        }
    }
}

/** Widget routing in MainActivity: a widget destination opens its target once the scan has run. */
@RunWith(RobolectricTestRunner::class)
class WidgetDestinationTest {
    private val compose = mainActivityRule(WidgetDestination.ON_THIS_DAY)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppStartSetup()).around(compose)

    @Test
    fun onThisDayForNonMemberAsksForMembership() {
        compose.awaitText("去开通")
        compose.activityRule.scenario.onActivity { assertFalse(it.intent.hasExtra(WidgetDestination.EXTRA)) }
        // The destination is acted on once: a recreated activity does not ask again.
        compose.onNodeWithText("我再想想").performClick()
        compose.activityRule.scenario.recreate()
        compose.awaitText("推荐整理")
        compose.onNodeWithText("去开通").assertDoesNotExist()
    }
}

/** With screenshot text search switched on, the app reads each screenshot the scan finds into the text index. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotTextIndexStartTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(
        AppStartSetup(files = listOf("DCIM/Camera/IMG_1.jpg", "Pictures/Screenshots/Screenshot_1.jpg"))
    ).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    init { ScreenshotTextIndex.setEnabled(context, true) }

    @Test
    fun enabledIndexReadsTheScannedScreenshot() {
        val dao = AppDatabase.getInstance(context).mediaAnalysisDao()
        compose.awaitText("共 1 张")
        compose.waitUntil(30_000) { runBlocking { dao.allText() }.isNotEmpty() }
        // Only the screenshot is read, not the camera photo.
        assertEquals(1, runBlocking { dao.allText() }.size)
    }
}
