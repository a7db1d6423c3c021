/*
 * Logs in against a local PhotoApiServer with the SMS code the server issued, records an organize
 * session of two items and enqueues AchievementSyncWorker for that user. Connectivity is faked as
 * up until the server has an achievement-sessions upload carrying that user and count 2. After
 * that, the repository must report nothing pending. One 20 s deadline bounds both waits.
 */
package com.jalnetra.photo.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.PhotoApiServer

/** A finished organize session is sent to the server by the sync worker, as the app enqueues it. */
@RunWith(RobolectricTestRunner::class)
class AchievementSyncWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = PhotoApiServer.start(0)
    private val configuredBase = System.getProperty("photo.api.baseUrl")

    @After
    fun stop() {
        server.stop()
        configuredBase?.let { System.setProperty("photo.api.baseUrl", it) }
    }

    @Test
    fun finishedSessionIsUploaded() {
        System.setProperty("photo.api.baseUrl", server.baseUrl())
        // A fresh WorkManager gives the enqueue() call below an instance to schedule on.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        val repository = AchievementRepository(context)
        val userId = runBlocking {
            PhotoApi.sendLoginSms("13800000000")
            // lastSmsCode reads the code the server issued for that number, so the login completes
            // without a phone. The saved session then supplies the user id.
            AuthSessionStore.save(context, PhotoApi.loginWithPhone(context, "13800000000", server.lastSmsCode("13800000000")))
            repository.initialize()
            repository.startSession()
            // Items 1 and 2 are organized as KEEP, which is where the expected organizedCount of 2
            // comes from.
            repository.organize((1L..2L).map { item(it) }, "KEEP")
            assertTrue(repository.finishSession())
            AuthSessionStore.session.value!!.user.userId
        }
        AchievementSyncWorker.enqueue(context, userId, pullRemote = false, reason = "organize_exit")

        // Robolectric reports no network change by itself: WorkManager's network callbacks are
        // told the connection is up until the worker has run.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Internet, validated, not restricted, trusted and not VPN together describe a usable
        // connection to WorkManager's network checks.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN)
            .forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val deadline = System.currentTimeMillis() + 20_000
        while (server.received("achievement-sessions").isEmpty() && System.currentTimeMillis() < deadline) {
            // The change is re-sent on every pass, so a callback registered later still hears of
            // it. Idling the main looper runs whatever work was posted to it.
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // last() throws if the deadline passed with nothing received, which fails the test at this
        // line.
        val sent = server.received("achievement-sessions").last()
        assertEquals(userId, sent["userId"])
        // The value is cast to Number so the check holds whatever numeric type the parsed body
        // uses.
        assertEquals(2L, (sent["organizedCount"] as Number).toLong())
        // The pending flag can clear after the server has the upload, so this waits again on the
        // same deadline.
        while (runBlocking { repository.hasPending(userId) } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(!runBlocking { repository.hasPending(userId) })
    }

    /**
     * Builds a photo MediaItem whose URI and file name both carry the id: id 2 gives media/2 and
     * p2.jpg.
     */
    private fun item(id: Long) =
        MediaItem(id, Uri.parse("content://media/external/images/media/$id"), "p$id.jpg", MediaType.PHOTO, id, 1000L, 10, 10)
}
