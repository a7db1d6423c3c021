/*
 * Checks that stopping MainActivity queues the widget refresh, which stores MediaStore counts in
 * OrganizeWidgetStore. Two camera photos and one screenshot are seeded, giving one screenshot and
 * three random photos.
 */
package com.jalnetra.photo.widget

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.mainActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity leaving the screen queues the refresh worker, which counts the MediaStore's files into the snapshot. */
@RunWith(RobolectricTestRunner::class)
class OrganizeWidgetRefreshWorkerTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(
        AppStartSetup(files = listOf("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "Pictures/Screenshots/Screenshot_1.jpg"))
    ).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun leavingTheAppStoresCountsFromTheScan() {
        // Moving to CREATED stops the activity, which is what leaving the screen means here.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val deadline = System.currentTimeMillis() + 30_000
        // Runs queued main-looper work and sleeps 50 ms between polls, giving the worker time,
        // until a count appears or 30 seconds pass.
        while (OrganizeWidgetStore.read(context).randomPhotos == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(OrganizeWidgetSnapshot(screenshotTotal = 1, randomPhotos = 3), OrganizeWidgetStore.read(context))
    }
}
