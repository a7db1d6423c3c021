/*
 * Exercises MediaNoteStore, MediaTagStore and MediaReferenceReconciler against the app's database
 * singleton. reset() closes and clears the cached AppDatabase instance before and after each test,
 * so every test starts on a fresh connection, and the stores reach the same database through the
 * context. The reconciler test seeds favorites, a note and tags, then calls reconcile with
 * explicit clock values. It shows that a reference is purged only once it has been missing for
 * more than a day.
 */
package com.jalnetra.photo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.FavoriteMediaEntity
import com.jalnetra.photo.data.local.MediaReferenceReconciler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Note and tag stores and the missing-reference reconciler over the database as the app opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var db: AppDatabase

    @Before fun open() { reset(); db = AppDatabase.getInstance(context) }
    @After fun close() = reset()

    private fun reset() {
        // Reflection reaches the cached instance; it is closed first so its connection is released
        // before the field is set to null.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    @Test
    fun notesAreTrimmedRemovedWhenBlankAndCapped() = runBlocking<Unit> {
        // Surrounding spaces are trimmed before the note is stored, as the map below shows.
        MediaNoteStore.save(context, "u", "  hello  ")
        assertEquals(mapOf("u" to "hello"), MediaNoteStore.observeByUri(context).first())
        // A blank note deletes the row, so observe then emits null while get falls back to an
        // empty string.
        MediaNoteStore.save(context, "u", "   ")
        assertNull(MediaNoteStore.observe(context, "u").first())
        assertEquals("", MediaNoteStore.get(context, "u"))
        // 1001 characters are rejected with IllegalArgumentException, so the accepted length ends
        // at or below 1000.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { MediaNoteStore.save(context, "u", "x".repeat(1001)) } }
    }

    @Test
    fun tagsReplaceOnOneItemAndKeepItemSpecificOnesAcrossSeveral() = runBlocking<Unit> {
        // The four inputs leave two tags. Blanks are dropped, surrounding spaces are trimmed and
        // inner runs collapse to one, and "cat" matches " Cat " without regard to case, so the
        // first spelling is the one kept.
        MediaTagStore.applyTags(context, listOf("a"), listOf(" Cat ", "cat", "Big   Dog", " "))
        assertEquals(setOf("Cat", "Big Dog"), MediaTagStore.tagsFor(context, "a").map { it.name }.toSet())
        MediaTagStore.applyTags(context, listOf("b"), listOf("Cat"))
        // Applied to several items, only the tags that all of them share are replaced: Cat was on
        // both and gives way to Sea, while Big Dog, which only a had, survives.
        MediaTagStore.applyTags(context, listOf("a", "b"), listOf("Sea"))
        // The keys compared here are lower-cased, so Big Dog appears as big dog.
        assertEquals(
            mapOf("a" to setOf("big dog", "sea"), "b" to setOf("sea")),
            MediaTagStore.tagsFor(context, listOf("a", "b")).mapValues { (_, tags) -> tags.map { it.key }.toSet() },
        )
        // Sixteen tags are more than the per-item cap, so only MAX_TAGS_PER_ITEM are stored;
        // normalize cuts the 30-character tag down to MAX_LENGTH.
        MediaTagStore.applyTags(context, listOf("a"), (1..15).map { "t$it" } + "y".repeat(30))
        assertEquals(MediaTagStore.MAX_TAGS_PER_ITEM, MediaTagStore.tagsFor(context, "a").size)
        assertEquals("y".repeat(MediaTagStore.MAX_LENGTH), MediaTagStore.normalize("y".repeat(30))?.name)
    }

    @Test
    fun missingMediaIsPurgedOnlyOnAScanADayAfterItWentMissing() = runBlocking<Unit> {
        val hour = 3_600_000L
        db.favoriteDao().add(FavoriteMediaEntity("gone", 1)); db.favoriteDao().add(FavoriteMediaEntity("back", 1))
        MediaNoteStore.save(context, "gone", "note")
        MediaTagStore.applyTags(context, listOf("gone"), listOf("Cat"))
        val reconciler = MediaReferenceReconciler(db)
        // At now=0 nothing is present, so both favorites go missing for the first time and nothing
        // is removed yet.
        val first = reconciler.reconcile(emptySet(), now = 0)
        assertEquals(listOf(2, 2, 0), listOf(first.totalMissing, first.newMissing, first.confirmedRemoved))
        // At 23 hours back is present again and counts as resolved, while gone has been missing
        // for less than a day and keeps its favorite.
        val returned = reconciler.reconcile(setOf("back"), now = 23 * hour)
        assertEquals(listOf(1, 1, 0), listOf(returned.totalMissing, returned.resolvedMissing, returned.confirmedRemoved))
        assertEquals(setOf("gone", "back"), db.favoriteDao().allUris().toSet())
        // At 25 hours gone has passed the one-day mark, so its favorite, note and tags are removed
        // together.
        val confirmed = reconciler.reconcile(setOf("back"), now = 25 * hour)
        assertEquals(listOf(0, 1), listOf(confirmed.totalMissing, confirmed.confirmedRemoved))
        assertEquals(listOf("back"), db.favoriteDao().allUris())
        assertEquals("", MediaNoteStore.get(context, "gone"))
        assertEquals(emptyList<MediaTag>(), MediaTagStore.tagsFor(context, "gone"))
    }
}
