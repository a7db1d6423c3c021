/*
 * Decides whether an image is a screenshot from its display name, its relative folder path and its
 * pixel size compared with the device screen. The folder parts are checked first and can settle
 * the answer either way. Only after that is the file name weighed, and a name that merely mentions
 * a term also needs a screen-sized image.
 */
package com.jalnetra.photo.domain

import kotlin.math.abs

object ScreenshotDetector {
    private val screenshotTerms = listOf(
        "screenshot",
        "screen shot",
        "screen_capture",
        "screen capture",
        "screencap",
        "",
        "",
        "",
    ).filter(String::isNotEmpty)

    fun isScreenshot(
        displayName: String,
        relativePath: String,
        width: Int,
        height: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        val name = displayName.lowercase()
        val pathParts = relativePath.trimEnd(*charArrayOf()).lowercase().split(*charArrayOf()).filter(String::isNotBlank)

        // A folder part containing any term decides the answer at once, even when a camera folder
        // is also in the path.
        if (pathParts.any { part -> screenshotTerms.any { term -> part.contains(term) } }) {
            return true
        }

        if (pathParts.any { part ->
                part == "camera" ||
                    part == "" ||
                    part == ""
            }
        ) {
            // A camera folder rules the file out before the name is read, so Screenshot_1.jpg
            // inside it is not flagged.
            return false
        }

        // File name starts with a screenshot term (dashes and spaces read as underscores)
        val underScreenshotDir = name
            .replace('-', '_')
            .let { normalized ->
                screenshotTerms.any { term ->
                    normalized.startsWith(term.replace(' ', '_')) || name.startsWith(term)
                }
            }
        // This is the weaker signal: a term anywhere in the name counts only when the size also
        // fits the screen.
        val mentionsScreenshot = screenshotTerms.any(name::contains)
        return underScreenshotDir || (mentionsScreenshot && dimensionsMatchScreen(width, height, screenWidth, screenHeight))
    }

    private fun dimensionsMatchScreen(
        width: Int,
        height: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        // A zero or negative size on either side can never match.
        if (width <= 0 || height <= 0 || screenWidth <= 0 || screenHeight <= 0) return false
        val tolerance = 4
        val normal = abs(width - screenWidth) <= tolerance && abs(height - screenHeight) <= tolerance
        // The rotated case lets a 2400x1080 capture match a 1080x2400 screen, with 4 px of slack
        // on each side.
        val rotated = abs(width - screenHeight) <= tolerance && abs(height - screenWidth) <= tolerance
        return normal || rotated
    }
}
