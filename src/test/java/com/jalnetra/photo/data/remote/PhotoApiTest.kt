/*
 * Exercises PhotoApi and the stores built on it against a PhotoApiServer started on a free port
 * before each test. start points the BASE_URL system property at that server and clears the stored
 * session. stop shuts the server and puts back whatever base URL was set before the test. Tests
 * that need an account call signIn first: it requests an SMS code, reads the issued code back from
 * the server, logs in and saves the session, so later calls can pass its token and read
 * AuthSessionStore.session. apiError turns a call that must fail into the code of its
 * ApiException.
 */
package com.jalnetra.photo.data.remote

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.auth.AuthProfileSync
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.pay.AlipayPayer
import com.jalnetra.photo.data.pay.AlipayResult
import com.jalnetra.photo.data.update.toAppRelease
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.PhotoApiServer

/** Each endpoint family once through PhotoApi, against the replacement server on this machine. */
@RunWith(RobolectricTestRunner::class)
class PhotoApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: PhotoApiServer
    /**
     * Read once when the test instance is built, before start overwrites the property, so stop can
     * restore the value that came from outside the test.
     */
    private val configuredBase = System.getProperty(BASE_URL)

    @Before
    fun start() {
        // Port 0 lets the server take any free port; baseUrl then reports the one it actually
        // bound.
        server = PhotoApiServer.start(0)
        System.setProperty(BASE_URL, server.baseUrl())
        // Each test starts with no stored session, which the assertions on
        // AuthSessionStore.session rely on.
        AuthSessionStore.clear(context)
    }

    @After
    fun stop() {
        server.stop()
        // The property is restored only if it existed before, and removed otherwise, so later test
        // classes see the same environment as before this one.
        configuredBase?.let { System.setProperty(BASE_URL, it) } ?: System.clearProperty(BASE_URL)
    }

    /**
     * Returns the access token and also saves the whole session, so AuthSessionStore.session.value
     * is non-null afterwards, as the purchase and profile tests expect.
     */
    private suspend fun signIn(phone: String = "13800000000"): String {
        PhotoApi.sendLoginSms(phone)
        // The server records the code it issued for the phone, so the test reads it back instead
        // of receiving a message.
        val session = PhotoApi.loginWithPhone(context, phone, server.lastSmsCode(phone))
        AuthSessionStore.save(context, session)
        return session.accessToken
    }

    /**
     * assertThrows fails the test if the block returns normally or throws another type;
     * runBlocking lets the suspending block run inside its plain lambda. The result is the
     * exception's code, which may be null.
     */
    private fun apiError(block: suspend () -> Unit): String? =
        assertThrows(ApiException::class.java) { runBlocking { block() } }.code

    @Test
    fun contentUpdateAndDownload() = runBlocking {
        // With 17 as the current version the server reports no update, while 16 below yields
        // release 17.
        assertFalse(PhotoApi.latestVersion(17).hasUpdate)
        val release = PhotoApi.latestVersion(16, "store").toAppRelease("store")!!
        assertEquals(17, release.versionCode)
        assertEquals("2026-01-01", release.publishedAt)
        val apk = File(context.cacheDir, "update.apk")
        // The base URL is joined to apkUrl directly, so a leading slash on apkUrl is dropped to
        // avoid a doubled separator; the next line checks that the file has the advertised size.
        PhotoApi.download(server.baseUrl() + release.apkUrl.trimStart('/'), apk, release.apkSizeBytes) {}
        assertEquals(release.apkSizeBytes, apk.length())

        // The changelog list is expected newest version first.
        assertEquals(listOf("1.1.2", "1.1.1"), PhotoApi.changelogs().map { it.version })
        // Each listed article is fetched whole.
        assertEquals(listOf("Help text 1", "Help text 2"), PhotoApi.helpArticles().map { it.content })
        assertEquals(listOf(1L), PhotoApi.announcements().map { it.id })
        assertEquals(2, PhotoApi.membershipPlans().size)
        assertEquals("Up to 3 devices", PhotoApi.membershipBenefits().items.last().description)
    }

    @Test
    fun phoneSignInActivityAndLogout() = runBlocking {
        PhotoApi.sendLoginSms("13900000000")
        // Picks a code that is certain to differ from the issued one: if the issued code is all
        // zeros a different six-digit code is used, otherwise all zeros.
        val wrong = if (server.lastSmsCode("13900000000") == "000000") "111111" else "000000"
        assertEquals("SMS_CODE_INVALID", apiError { PhotoApi.loginWithPhone(context, "13900000000", wrong) })

        val token = signIn()
        // The user saved by signIn must be the same one the server returns for that token.
        assertEquals(AuthSessionStore.session.value!!.user.userId, PhotoApi.currentUser(token).userId)
        PhotoApi.submitActivityProof(token, 301, "proof-1", null, null)
        // The user's own submission shows only when the token is sent.
        assertEquals("PENDING", PhotoApi.activityDetail(301, token).mySubmission?.status)
        assertNull(PhotoApi.activityDetail(301).mySubmission)
        // force = true makes the refresh run even if data was loaded before, so the store reflects
        // the submission made just above.
        ProfilePromoStore.refresh(token, force = true)
        assertEquals(listOf("PENDING"), ProfilePromoStore.activities.value.map { it.myStatus })
        assertEquals(1, ProfilePromoStore.announcements.value.size)

        PhotoApi.logout(token)
        // After logout the same token is refused with AUTH_EXPIRED rather than being accepted.
        assertEquals("AUTH_EXPIRED", apiError { PhotoApi.currentUser(token) })
    }

    @Test
    fun purchaseEndsUnpaidAndRedeemIsRefused() = runBlocking {
        val token = signIn()
        val order = PhotoApi.createMembershipOrder(context, token, "VIP_MONTH")
        // setup() drives the Robolectric activity through its lifecycle so it can host the payment
        // call, which the test expects to come back Cancelled.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(AlipayResult.Cancelled, AlipayPayer.pay(activity, order.orderString!!))
        val status = PhotoApi.membershipOrderStatus(token, order.orderNo)
        assertFalse(status.paid)
        assertEquals("FREE", status.memberLevel)
        // After the unpaid order, redeeming a code is also refused, and the next line checks that
        // the stored level is still FREE.
        assertEquals("REDEEM_REFUSED", apiError { PhotoApi.redeemMembershipCode(token, "CODE-1") })
        assertEquals("FREE", AuthSessionStore.session.value!!.user.memberLevel)
    }

    @Test
    fun expiredTokenEndsTheSessionButANetworkFailureKeepsIt() = runBlocking {
        signIn()
        // Nothing listens on port 1 of the loopback address, so the refresh meets a network
        // failure and the session must survive it.
        System.setProperty(BASE_URL, "http://127.0.0.1:1/photo-server/api/v1/")
        AuthProfileSync.refresh(context)
        assertNotNull(AuthSessionStore.session.value)

        System.setProperty(BASE_URL, server.baseUrl())
        // Once the server treats tokens as expired, the same refresh clears the stored session.
        server.expireTokens()
        AuthProfileSync.refresh(context)
        assertNull(AuthSessionStore.session.value)
        assertEquals("AUTH_REQUIRED", apiError { PhotoApi.uploadAchievementSessions("", emptyList()) })
    }

    @Test
    fun achievementSessionsGoUpAndComeBack() = runBlocking {
        val token = signIn()
        // bad differs only by its id and an endedAt of 500, below both timestamps of the valid
        // session; the server is expected to sync s1 and reject s2.
        val session = RemoteAchievementSession("s1", "SESSION", 1_000L, 2_000L, 3, 0, 1, 0, 4_096L)
        val bad = session.copy(sessionId = "s2", endedAt = 500L)
        val upload = PhotoApi.uploadAchievementSessions(token, listOf(session, bad))
        assertEquals(listOf("s1") to listOf("s2"), upload.synced to upload.rejected)
        // Reading page 1 with size 50 returns the one uploaded session unchanged, paired with a
        // Boolean the test expects to be false.
        assertEquals(listOf(session) to false, PhotoApi.achievementSessions(token, 1, 50))
    }

    @Test
    fun deviceFeedbackAndCrashReports() = runBlocking {
        PhotoApi.active(context)
        PhotoApi.submitSimilarityGroups(context, 4)
        val installationId = InstallationIdentityStore.get(context).installationId
        // server.received returns the recorded request bodies for an endpoint; single() also
        // checks that exactly one request arrived.
        assertEquals(installationId, server.received("active").single()["installationId"])
        // The recorded number is compared as 4L, the Long type the received map holds it in.
        assertEquals(4L, server.received("similarity-groups").single()["similarityGroups"])

        // A crash file under filesDir/crash is what submitFeedback picks up when includeCrash is
        // true.
        File(context.filesDir, "crash").apply { mkdirs() }
            .resolve("crash_1.txt").writeText("java.lang.IllegalStateException: boom\n\tat a.b(C.kt:1)\n")
        val id = SupportRepository.submitFeedback(context, "BUG", "text", "", includeLogs = true, includeCrash = true).getOrThrow()
        val crash = server.received("crashes").single()
        assertEquals("java.lang.IllegalStateException", crash["exceptionType"])
        // The feedback request points at the crash report uploaded with it, by the crashId the
        // server recorded.
        assertEquals(crash["crashId"], server.received("feedback").single()["includeCrashReportId"])
        assertEquals(listOf(id), SupportRepository.listFeedback(context).getOrThrow().map { it.id })
    }

    private companion object {
        /**
         * The system property key through which the tests redirect PhotoApi to another base URL.
         */
        const val BASE_URL = "photo.api.baseUrl"
    }
}
