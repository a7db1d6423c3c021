/*
 * Registers the media provider over a temporary storage root, writes three files into DCIM/Camera,
 * and reads their content URIs back in _id order. The bare images collection URI, which has no
 * trailing id, is appended to the pending list. nextDeleteStep is then called in a loop that feeds
 * each step's remaining list back in. Every per-item URI must be accepted in its original order,
 * and only the collection URI may be skipped.
 */
package com.jalnetra.photo.data

import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.jalnetra.photo.ui.organize.strategies.nextDeleteStep
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SystemDeleteRequestTest {
    @get:Rule val storage = TemporaryFolder()

    @Test
    fun deleteRequestsSkipOnlyTheUriWithoutAnId() {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        File(storage.root, "DCIM/Camera").mkdirs()
        (1..3).forEach { File(storage.root, "DCIM/Camera/IMG_$it.jpg").writeBytes(byteArrayOf(1, 2, 3)) }
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uris = context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), null, null, "_id")!!
            .use { c -> generateSequence { if (c.moveToNext()) ContentUris.withAppendedId(collection, c.getLong(0)).toString() else null }.toList() }
        var pending = uris + collection.toString()
        val accepted = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        while (pending.isNotEmpty()) {
            val step = nextDeleteStep(pending, context)
            accepted += step.accepted
            skipped += step.skipped
            pending = step.remaining
        }
        // Confirms that all three files were indexed, so the accepted check cannot pass on an
        // empty list.
        assertEquals(3, uris.size)
        assertEquals(uris, accepted)
        assertEquals(listOf(collection.toString()), skipped)
    }
}
