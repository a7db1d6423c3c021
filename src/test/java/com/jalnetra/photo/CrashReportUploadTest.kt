/*
 * Runs a crash end to end against a local PhotoApiServer. report() fails before any crash exists.
 * A thread's uncaught exception then goes through CrashHandler to the previous handler and leaves
 * a report, which is uploaded with its type and message and then cleared.
 */
package com.jalnetra.photo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.PhotoApiServer

/** An uncaught exception is captured to a report file, which LogReporter uploads to the server. */
@RunWith(RobolectricTestRunner::class)
class CrashReportUploadTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Port 0 lets the server pick a free port, and baseUrl() is the address the app is pointed at.
     */
    private val server = PhotoApiServer.start(0)
    /**
     * This is saved before the test overwrites it. If it was unset, stop() leaves the test's value
     * in place.
     */
    private val configuredBase = System.getProperty("photo.api.baseUrl")
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun stop() {
        server.stop()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        configuredBase?.let { System.setProperty("photo.api.baseUrl", it) }
    }

    @Test
    fun uncaughtCrashIsCapturedReportedAndCleared() {
        System.setProperty("photo.api.baseUrl", server.baseUrl())
        assertFalse(runBlocking { LogReporter.report(context) }.success)

        // The handler PhotoApplication installed hands on to the one before it, here a recorder.
        var delegated: Throwable? = null
        // The recorder is installed before CrashHandler so that CrashHandler hands on to it. Its
        // receiving "boom" proves the chain works.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> delegated = e }
        CrashHandler.install(context)
        // join() waits for the thread to die, so the handlers have run before the assertions
        // below.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertEquals("boom", delegated?.message)
        assertTrue(LogReporter.hasCrashReports())

        val result = runBlocking { LogReporter.report(context) }
        assertTrue(result.message, result.success)
        val crash = server.received("crashes").single()
        // The id that report() returns must match the crashId the server received.
        assertEquals(result.reportId, crash["crashId"])
        assertEquals("java.lang.IllegalStateException", crash["exceptionType"])
        assertTrue((crash["stackTrace"] as String).contains("boom"))

        LogReporter.clearAll()
        assertFalse(LogReporter.hasCrashReports())
    }
}
