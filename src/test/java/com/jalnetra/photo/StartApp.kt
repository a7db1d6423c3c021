package com.jalnetra.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

/**
 * The README's start command: `mvn -B test -Dtest=StartApp [-Dwidget.destination=similar]`.
 * Starts MainActivity with media access granted, lets the UI settle, prints the text on screen and
 * saves a screenshot to target/start-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = mainActivityRule(System.getProperty("widget.destination"))
    private val setup = AppStartSetup()
    // Two photos of one scene a few pixels apart (near-duplicates) and a screenshot with text.
    private val media = object : ExternalResource() {
        override fun before() {
            listOf(1, 2).forEach { ImageIO.write(scenePhoto(it * 3), "jpg", File(setup.storage, "DCIM/Camera/IMG_$it.jpg").apply { parentFile!!.mkdirs() }) }
            ImageIO.write(textPicture("INVOICE 4821"), "png", File(setup.storage, "Pictures/Screenshots/Screenshot_1.png").apply { parentFile!!.mkdirs() })
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(media).around(compose)

    @Test
    fun start() {
        // The scan and the similarity analysis run on other threads: give them real time (the
        // analysis up to 90 s, until it is complete or failed), then let the UI settle.
        val similarity = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).similarityDao()
        val end = System.currentTimeMillis() + 90_000
        var steps = 0
        while (steps++ < 30 || (System.currentTimeMillis() < end && runBlocking { similarity.currentState() }?.status !in setOf("COMPLETE", "FAILED"))) {
            Thread.sleep(100); compose.mainClock.advanceTimeBy(100); compose.waitForIdle()
        }
        compose.waitForIdle()
        println("---- on screen ----")
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach(::println)
        val out = File("target/start-app.png")
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${out.absolutePath}")
    }
}
