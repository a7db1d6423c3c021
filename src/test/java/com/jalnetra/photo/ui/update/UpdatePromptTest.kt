/*
 * Checks that, when the server reports a newer version code, the update prompt appears after the
 * announcement has been dismissed, and that choosing to ignore the version removes the prompt.
 */
package com.jalnetra.photo.ui.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.ApiServerRule
import com.jalnetra.photo.AppStartSetup
import com.jalnetra.photo.awaitText
import com.jalnetra.photo.mainActivityRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A newer version from the server shows the prompt when MainActivity starts; "ignore" hides it. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val newer = File.createTempFile("content", ".json").apply {
        // The server's content gets latestVersionCode 18 in place of 17; the replacement only
        // takes effect if the file holds that exact text and spacing, otherwise the copy is
        // unchanged.
        writeText(File("stubs/server/content.json").readText().replace("\"latestVersionCode\": 17", "\"latestVersionCode\": 18"))
    }
    // The update check runs only on a validated network.
    private val online = object : ExternalResource() {
        override fun before() {
            val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The active network gets the internet and validated capabilities through
            // Robolectric's shadows.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }
    private val compose = mainActivityRule()
    /**
     * The network is set up before the start setup and the activity, so the update check already
     * sees a validated network when MainActivity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ApiServerRule(newer.toPath())).around(online).around(AppStartSetup()).around(compose)

    @Test
    fun newerVersionPromptsAndIgnoreHidesIt() {
        // The server's announcement comes first; the update prompt follows it.
        compose.awaitText("知道了")
        compose.onNodeWithText("知道了").performClick()
        compose.awaitText("发现新版本")
        compose.onNodeWithText("Release note 1").assertExists()
        compose.onNodeWithText("忽略此版本").performClick()
        // The prompt must be gone right after the click, without any wait.
        compose.onNodeWithText("发现新版本").assertDoesNotExist()
    }
}
