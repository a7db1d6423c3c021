/*
 * Checks SettingsStore round trips on the application context: gesture actions, an album folder
 * sort kept separately for photos and videos, and the running space-saved total. It also checks
 * how the onboarding and first-use calls set the guide flags. The space-saved check is relative,
 * because the stored total may already hold a value when the test starts.
 */
package com.jalnetra.photo.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun valuesRoundTripAndAlbumSettingsAreKeptPerMediaType() = runBlocking {
        store.setGestureActions("KEEP", "DELETE", "NONE", "OVERVIEW")
        assertEquals(listOf("KEEP", "DELETE", "NONE", "OVERVIEW"), listOf(store.gestureLeft.first(), store.gestureRight.first(), store.gestureUp.first(), store.gestureDown.first()))
        store.setAlbumFolderSort(MediaType.PHOTO, "TIME_ASC")
        store.setAlbumFolderSort(MediaType.VIDEO, "DIRECTORY")
        assertEquals("TIME_ASC", store.albumFolderSort(MediaType.PHOTO).first())
        assertEquals("DIRECTORY", store.albumFolderSort(MediaType.VIDEO).first())
        // Read first, so adding 5 and then 7 must raise the total by exactly 12 from whatever was
        // stored.
        val saved = store.totalSpaceSaved.first()
        store.addSpaceSaved(5); store.addSpaceSaved(7)
        assertEquals(saved + 12, store.totalSpaceSaved.first())
    }

    @Test
    fun guideFlagsFollowOnboardingAndTheBigVideoFirstUseIsTheBigVideoGuide() = runBlocking {
        // Passing 0 leaves the similar-photos guide unseen, and the call with no argument marks it
        // seen.
        store.setOnboardingCompleted(0)
        assertFalse(store.guideSeenSimilarPhotos.first())
        store.setOnboardingCompleted()
        assertTrue(store.guideSeenSimilarPhotos.first())
        store.setGuideSeenBigVideo(false)
        // The small-videos first-use key is tied to the big-video guide: after
        // setGuideSeenBigVideo(false) it counts as first use, and completing it sets
        // guideSeenBigVideo.
        assertTrue(store.isFirstUse("first_use_small_videos_v1"))
        store.markFirstUseCompleted("first_use_small_videos_v1")
        assertTrue(store.guideSeenBigVideo.first())
        assertFalse(store.isFirstUse("first_use_small_videos_v1"))
    }
}
