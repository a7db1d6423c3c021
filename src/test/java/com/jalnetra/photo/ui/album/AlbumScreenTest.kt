/*
 * Renders AlbumScreen alone in a plain ComponentActivity with three fixed photos and checks date
 * sections with sort persistence, the folder view with starred folders, search by tag and note,
 * and range selection in the size view. start first resets the stored view mode to date, because
 * SettingsStore keeps its values across tests in this process, then sets the content with mostly
 * empty callbacks. Tests that need starred folders, tags or notes write them through their stores
 * before calling start, ahead of the screen's first composition.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaNoteStore
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Album details (sort persistence, starred folders, tag/note search, size range select) on the album tab as the router calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AlbumScreenTest {
    /**
     * An empty rule, since the content is set on an activity built by Robolectric in start.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val organized = mutableListOf<Pair<List<MediaItem>, OrganizeScope>>()

    /**
     * dateTaken is midnight of the given day in the system zone, so the photo falls in that day's
     * sections whatever the zone.
     */
    private fun photo(id: Long, name: String, folder: String, day: LocalDate, size: Long) = MediaItem(
        id = id, uri = Uri.parse("content://media/external/images/media/$id"), name = name, type = MediaType.PHOTO,
        added = 0L, size = size, width = 10, height = 10, relativePath = folder,
        dateTaken = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
    )

    /**
     * Two camera photos from different years and a screenshot from the same year and month as
     * beach; the sizes 300, 200 and 100 give the size order beach, shot, city.
     */
    private val items = listOf(
        photo(1, "beach.jpg", "DCIM/Camera/", LocalDate.of(2024, 5, 3), 300),
        photo(2, "city.jpg", "DCIM/Camera/", LocalDate.of(2023, 3, 9), 100),
        photo(3, "shot.png", "Pictures/Screenshots/", LocalDate.of(2024, 5, 20), 200),
    )

    private fun start() {
        // The settings store outlives a test in this process: each test starts by date.
        runBlocking { SettingsStore(context).setAlbumViewMode(MediaType.PHOTO, FilterMode.DATE.name) }
        // setup() drives the activity through its lifecycle before setContent attaches the screen.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AlbumScreen(
                title = "相册", items = items, fixedMediaType = MediaType.PHOTO, isPreviewOpen = false,
                organizedUris = setOf(items[0].uri.toString()), listState = rememberLazyListState(),
                onSelectMedia = { _, _ -> }, onOpenFolderOrganize = {}, onDeleteSelectedMedia = {},
                onForwardNavigationStarted = { _, _ -> }, onBatchOrganize = { list, scope -> organized += list to scope },
            )
        }
        // Waits for composition to settle so each test starts from a drawn screen.
        compose.waitForIdle()
    }

    @Test
    fun byDateShowsYearAndMonthSectionsAndTheSortPersists() {
        start()
        // Date mode shows year headings and month headings for the photos' dates.
        listOf("2024", "2023", "5月", "3月").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText(TimeSort.YEAR_ASC.label).performClick()
        // The setting is written on an IO coroutine after the click.
        compose.waitUntil(5_000) { runBlocking { SettingsStore(context).albumTimeSort(MediaType.PHOTO).first() } == "YEAR_ASC" }
        assertEquals("YEAR_ASC", runBlocking { SettingsStore(context).albumTimeSort(MediaType.PHOTO).first() })
    }

    @Test
    fun byFolderWithStarredOnly() {
        // Starred before start, so the folder view already knows the Screenshots folder is
        // starred.
        AlbumFolderStore.toggleStarredFolder(context, "Pictures/Screenshots/", MediaType.PHOTO)
        start()
        compose.onNodeWithText("按相簿").performClick()
        compose.onNodeWithText("Camera").assertExists()
        compose.onNodeWithText("仅星标").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Screenshots").assertExists()
        compose.onNodeWithText("Camera").assertDoesNotExist()
        // Switching to the folder view is stored as the ALBUM view mode.
        assertEquals("ALBUM", runBlocking { SettingsStore(context).albumViewMode(MediaType.PHOTO).first() })
    }

    @Test
    fun searchFindsByTagAndByNote() {
        runBlocking {
            // city gets the tag and shot gets a note containing the same word, so one query hits
            // both.
            MediaTagStore.applyTags(context, listOf(items[1].uri.toString()), listOf("trip"))
            MediaNoteStore.save(context, items[2].uri.toString(), "trip receipt")
        }
        start()
        compose.onNodeWithText("搜索标签、备注、文字、文件名").performTextInput("trip")
        // The tagged photo sits under its tag, the noted one under notes.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("备注 · 1").assertExists() }.isSuccess }
        compose.onNodeWithText("trip · 1").assertExists()
        // beach has neither the tag nor the note, so it does not appear in the results.
        compose.onNodeWithContentDescription("beach.jpg").assertDoesNotExist()
    }

    @Test
    fun bySizeLongPressDragSelectsARange() {
        start()
        compose.onNodeWithText("按大小").performClick()
        // Largest first: beach, shot, city in one row; a long press on beach dragged to city takes all three.
        compose.onNodeWithContentDescription("beach.jpg").performTouchInput {
            down(center)
            // Holding for 1_000 ms of event time turns the press into a long press before the drag
            // starts.
            advanceEventTime(1_000)
            // Four moves of 0.55 cell widths each, 2.2 widths in all, reach the third cell in the
            // row.
            repeat(4) { moveBy(Offset(width * 0.55f, 0f)) }
            up()
        }
        compose.onNodeWithText("已选 3 项").assertExists()
    }
}
