/*
 * On a bare activity, begin must report Failed while no app id is configured, and a published
 * callback result must be handed out by exactly one consume, with the next consume returning null.
 */
package com.jalnetra.photo.data.auth

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeChatAuthManagerTest {
    @Test
    fun withoutAnAppIdLoginEndsNotConfiguredAndACallbackIsConsumedOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(WeChatAuthManager.begin(activity) is WeChatLaunchResult.Failed)

        WeChatAuthManager.publish(activity, WeChatCallbackResult.Success("c1"))
        assertEquals(WeChatCallbackResult.Success("c1"), WeChatAuthManager.consume(activity))
        assertNull(WeChatAuthManager.consume(activity))
    }
}
