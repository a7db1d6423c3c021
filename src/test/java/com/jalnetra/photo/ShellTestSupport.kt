package com.jalnetra.photo

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.android.providers.media.MediaProvider
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.widget.WidgetDestination
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import stubs.server.PhotoApiServer

/**
 * What a phone has before MainActivity starts: a MediaStore (the stubs/media stand-in) over a storage
 * folder holding [files] (relative paths; .jpg files are written as small images), free storage,
 * WorkManager, media access (or not), onboarding done (or not yet) and a stored theme.
 */
class AppStartSetup(
    private val grantMedia: Boolean = true,
    private val theme: String? = null,
    private val files: List<String> = emptyList(),
    private val onboarded: Boolean = true,
) : ExternalResource() {
    lateinit var storage: File

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        storage = Files.createTempDirectory("storage").toFile()
        files.forEach { path ->
            File(storage, path).apply {
                parentFile!!.mkdirs()
                if (path.endsWith(".jpg")) ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", this) else writeBytes(ByteArray(4096))
            }
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        // A phone's storage, 128 GB with 32 GB free (4 KiB blocks): Robolectric's StatFs reports none unless told.
        ShadowStatFs.registerStats(app.filesDir, 31_250_000, 8_000_000, 8_000_000)
        // Robolectric doesn't run the manifest's startup provider; each test gets the WorkManager it would make.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        // Robolectric closes WorkManager's database when a test ends while its task threads may still
        // sync it; the app's crash handler would end the whole test JVM over that, so those only print.
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        if (appHandler !is LateWorkErrors) Thread.setDefaultUncaughtExceptionHandler(LateWorkErrors(appHandler))
        if (grantMedia) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        runBlocking {
            SettingsStore(app).setOnboardingCompleted(if (onboarded) SettingsStore.CURRENT_ONBOARDING_VERSION else 0)
            theme?.let { SettingsStore(app).setAppTheme(it) }
        }
    }

    override fun after() {
        storage.deleteRecursively()
    }
}

private class LateWorkErrors(private val next: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (t.name.startsWith("WM.") && e is IllegalStateException) e.printStackTrace() else next?.uncaughtException(t, e)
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

/** Waits (in real time, since the scan runs on IO threads) until [text] is on screen. */
/** A crash caught by the handler the app installs (handing on to a no-op here) leaves its report file. */
fun leaveCrashReport(context: android.content.Context) {
    val appHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    CrashHandler.install(context)
    Thread { throw IllegalStateException("boom") }.apply { start(); join() }
    Thread.setDefaultUncaughtExceptionHandler(appHandler)
}

fun AndroidComposeTestRule<*, *>.awaitText(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Every text on screen, in tree order. */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) + children.flatMap { it.texts() }

/** The replacement server, with the app pointed at it before MainActivity starts. */
internal class ApiServerRule(private val content: Path? = null) : ExternalResource() {
    lateinit var server: PhotoApiServer
    override fun before() {
        server = PhotoApiServer.start(0, content)
        System.setProperty("photo.api.baseUrl", server.baseUrl())
    }
    override fun after() = server.stop()
}

/** A 320×240 photo of one patterned scene, taken [shift] px further along: photos a few px apart are near-duplicates. */
fun scenePhoto(shift: Int): BufferedImage = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB).apply {
    for (y in 0 until 240) for (x in 0 until 320) {
        val u = x + shift
        setRGB(x, y, (((u * 3 + y) % 256) shl 16) or ((if ((u / 20 + y / 15) % 2 == 0) 200 else 60) shl 8) or ((u * u / 40 + y * 2) % 256))
    }
}

/** A 640×200 screenshot of [text], black on white. */
fun textPicture(text: String): BufferedImage = BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB).apply {
    createGraphics().apply {
        color = Color.WHITE; fillRect(0, 0, 640, 200)
        color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 48); drawString(text, 40, 120); dispose()
    }
}
