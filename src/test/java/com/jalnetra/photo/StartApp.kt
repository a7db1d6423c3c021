package com.jalnetra.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: `mvn -B test -Dtest=StartApp [-Dwidget.destination=similar]`.
 * Starts MainActivity with media access granted, lets the UI settle, prints the text on screen and
 * saves a screenshot to target/start-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = mainActivityRule(System.getProperty("widget.destination"))

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStartSetup(files = listOf("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "Pictures/Screenshots/Screenshot_1.jpg")))
        .around(compose)

    @Test
    fun start() {
        // The scan runs on IO threads: give it real time, then let the UI settle.
        repeat(30) { Thread.sleep(100); compose.mainClock.advanceTimeBy(100); compose.waitForIdle() }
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
