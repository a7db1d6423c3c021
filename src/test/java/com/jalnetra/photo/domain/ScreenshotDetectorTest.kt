package com.jalnetra.photo.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenshotDetectorTest {
    @Test
    fun onlyScreenshotFoldersOrNamesCount() {
        assertTrue(ScreenshotDetector.isScreenshot("IMG_1.png", "Pictures/Screenshots/", 1080, 2400, 1080, 2400))
        assertTrue(ScreenshotDetector.isScreenshot("Screenshot_2024.png", "Pictures/", 100, 100, 1080, 2400))
        // A camera photo at screen size, or a photo in any other folder, is not a screenshot.
        assertFalse(ScreenshotDetector.isScreenshot("IMG_2.jpg", "DCIM/Camera/", 1080, 2400, 1080, 2400))
        assertFalse(ScreenshotDetector.isScreenshot("holiday.jpg", "Pictures/Trips/", 4000, 3000, 1080, 2400))
    }
}
