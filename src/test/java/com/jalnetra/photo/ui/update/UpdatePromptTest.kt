package com.jalnetra.photo.ui.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.update.AppUpdateManager
import com.jalnetra.photo.ui.hostedComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.PhotoApiServer

/** A newer version from the server shows the prompt, as the app's start calls it; "ignore" hides it. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val rules = hostedComposeRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val content = File.createTempFile("content", ".json").apply {
        writeText(File("stubs/server/content.json").readText().replace("\"latestVersionCode\": 17", "\"latestVersionCode\": 18"))
    }
    private val server = PhotoApiServer.start(0, content.toPath())
    private val configuredBase = System.getProperty("photo.api.baseUrl")

    @After
    fun stop() {
        server.stop()
        configuredBase?.let { System.setProperty("photo.api.baseUrl", it) }
    }

    @Test
    fun newerVersionPromptsAndIgnoreHidesIt() {
        System.setProperty("photo.api.baseUrl", server.baseUrl())
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        runBlocking { AppUpdateManager.checkForUpdate(context) }
        compose.setContent {
            UpdatePromptDialog(
                state = AppUpdateManager.state.collectAsState().value,
                onStart = {},
                onInstall = { AppUpdateManager.install(context) },
                onDismiss = { AppUpdateManager.dismissPrompt() },
                onIgnore = { AppUpdateManager.ignoreVersion(context) },
            )
        }
        compose.onNodeWithText("发现新版本").assertIsDisplayed()
        compose.onNodeWithText("Release note 1").assertIsDisplayed()
        compose.onNodeWithText("忽略此版本").performClick()
        compose.onAllNodesWithText("发现新版本").assertCountEquals(0)
    }
}
