/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow: a snapshot is
 * written to OrganizeWidgetStore, a widget is placed with the loading layout, and the rendered
 * views are checked by id. The tests cover the focus layout, the list layout with a saved config
 * and config removal on delete, a card tap opening MainActivity, the configure activity and pin
 * requests. The empty compose rule drives the configure activity's Compose content.
 */
package com.jalnetra.photo.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.MainActivity
import com.jalnetra.photo.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class OrganizeWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    private val widgets = shadowOf(manager)

    private fun placeWidget(snapshot: OrganizeWidgetSnapshot): Int {
        // The snapshot is stored first, so the update that places the widget already renders its
        // counts.
        runBlocking { OrganizeWidgetStore.update(context, snapshot) }
        return widgets.createWidget(OrganizeWidgetReceiver::class.java, R.layout.organize_widget_loading)
    }

    /**
     * getViewFor inflates the widget's current views; the !! fails the test if the id is missing
     * from the layout.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
    private fun visibility(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view)!!.visibility

    @Test
    fun focusLayoutShowsPrimaryAndSecondaryCountsFromTheStoredSnapshot() {
        val id = placeWidget(OrganizeWidgetSnapshot(screenshotTotal = 10, screenshotOrganized = 3, similarGroups = 4, bigVideos = 2))
        // The primary value shows organized over total: 3 of 10 screenshots.
        assertEquals("3 / 10", text(id, R.id.widget_primary_value))
        assertEquals(WidgetContent.SCREENSHOTS.label, text(id, R.id.widget_primary_label))
        assertEquals("4 组", text(id, R.id.widget_secondary_value_1))
        assertEquals("2 项", text(id, R.id.widget_secondary_value_2))
        // Two secondary items fill row 1 only.
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_secondary_row_1))
        assertEquals(View.GONE, visibility(id, R.id.widget_secondary_row_2))
        // The focus layout hides the list container.
        assertEquals(View.GONE, visibility(id, R.id.widget_list_container))
    }

    @Test
    fun listLayoutShowsEachChosenItemAndDeletingDropsTheConfig() {
        val id = placeWidget(OrganizeWidgetSnapshot(onThisDayItems = 5, randomVideos = 7))
        // Two list items with random videos as the focus item and the list layout; the third list
        // slot stays hidden.
        val config = OrganizeWidgetConfig(listOf(WidgetContent.ON_THIS_DAY, WidgetContent.RANDOM_VIDEO), WidgetContent.RANDOM_VIDEO, WidgetLayout.LIST)
        OrganizeWidgetStore.saveConfig(context, id, config)
        // After the config is saved, onUpdate is called explicitly so the widget renders it.
        widgets.getAppWidgetProviderFor(id).onUpdate(context, manager, intArrayOf(id))
        assertEquals(View.GONE, visibility(id, R.id.widget_focus_container))
        assertEquals(WidgetContent.ON_THIS_DAY.label, text(id, R.id.widget_list_label_1))
        assertEquals("5 个瞬间", text(id, R.id.widget_list_value_1))
        assertEquals("7 个待整理", text(id, R.id.widget_list_value_2))
        assertEquals(View.GONE, visibility(id, R.id.widget_list_item_3))

        widgets.getAppWidgetProviderFor(id).onDeleted(context, intArrayOf(id))
        // After deletion, reading the config returns the default OrganizeWidgetConfig.
        assertEquals(OrganizeWidgetConfig(), OrganizeWidgetStore.readConfig(context, id))
    }

    @Test
    fun tappingACardOpensMainActivityAtItsDestination() {
        val id = placeWidget(OrganizeWidgetSnapshot(similarGroups = 1))
        // Clicking the inflated card fires its intent; the shadow application records the activity
        // it starts.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_secondary_card_1)!!.performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The extra names the page MainActivity should open, here the similar-photos page.
        assertEquals(WidgetDestination.SIMILAR, started.getStringExtra(WidgetDestination.EXTRA))
    }

    @Test
    fun configureActivitySavesTheChoiceAndReturnsOk() {
        // No snapshot is stored; the test only needs a widget id.
        val id = widgets.createWidget(OrganizeWidgetReceiver::class.java, R.layout.organize_widget_loading)
        val launch = Intent(context, OrganizeWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(OrganizeWidgetConfigureActivity::class.java, launch).setup().get()
        // Each option is scrolled into view before the click, since the form may extend past the
        // screen.
        compose.onNodeWithText("清单展示").performScrollTo().performClick()
        compose.onNodeWithText("添加到桌面").performScrollTo().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent returns the widget id it was launched with, as the widget host
        // expects.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(WidgetLayout.LIST, OrganizeWidgetStore.readConfig(context, id).layout)
        // The saved choice is already rendered: the list container is visible.
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_list_container))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pinningSendsTheCallbackAndItsToastShows() {
        widgets.setRequestPinAppWidgetSupported(false)
        // Without pin support the request returns false; with it, the request returns true and the
        // toast shows once the main looper runs.
        assertFalse(OrganizeWidgetPinning.request(context))
        widgets.setRequestPinAppWidgetSupported(true)
        assertTrue(OrganizeWidgetPinning.request(context))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("相册整理助手已添加到桌面", ShadowToast.getTextOfLatestToast())
    }
}
