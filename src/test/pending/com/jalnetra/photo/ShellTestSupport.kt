package com.jalnetra.photo

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.widget.WidgetDestination
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Grants media access (or not), marks onboarding done and stores a theme before MainActivity starts. */
class AppStartSetup(private val grantMedia: Boolean = true, private val theme: String? = null) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (grantMedia) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        runBlocking {
            SettingsStore(app).setOnboardingCompleted()
            theme?.let { SettingsStore(app).setAppTheme(it) }
        }
    }
}

/** MainActivity as the launcher starts it, optionally with a widget destination. */
fun mainActivityRule(widgetDestination: String? = null): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    val intent = Intent(Intent.ACTION_MAIN).setClassName("com.jalnetra.photo", "com.jalnetra.photo.MainActivity")
    widgetDestination?.let { intent.putExtra(WidgetDestination.EXTRA, it) }
    return AndroidComposeTestRule(ActivityScenarioRule(intent)) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }
}

/** Every text on screen, in tree order. */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) + children.flatMap { it.texts() }
