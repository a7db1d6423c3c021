package com.jalnetra.photo.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * A compose rule whose host activity is registered first: the app's manifest names only its own
 * activities, and MainActivity does not compile yet.
 */
fun hostedComposeRule(): Pair<RuleChain, ComposeContentTestRule> {
    val compose = createComposeRule()
    val register = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }
    return RuleChain.outerRule(register).around(compose) to compose
}
