package com.jalnetra.photo.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.jalnetra.photo.data.AchievementRepository
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.FavoriteMediaEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.favorites.FavoritesScreen
import com.jalnetra.photo.ui.organized.OrganizedHistoryScreen
import com.jalnetra.photo.ui.recyclebin.RecycleBinScreen
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** Recycle bin, organized history and favourites as the router calls them, over the app's database and the MediaStore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrganizedPagesTest {
    @get:Rule val storage = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createComposeRule()
    // The compose rule starts a bare ComponentActivity, which the app's manifest doesn't declare.
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            val component = ComponentName(context, ComponentActivity::class.java)
            shadowOf(context.packageManager).addActivityIfNotPresent(component)
            shadowOf(context.packageManager).addIntentFilterForActivity(
                component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hostActivity).around(compose)
    private val db by lazy { AppDatabase.getInstance(context) }
    private val achievements by lazy { AchievementRepository(context) }
    private lateinit var media: List<MediaItem>
    private val cells = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    @Before fun setUp() {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.root.toPath())
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        (1..3).forEach { i ->
            File(storage.root, "DCIM/Camera/IMG_$i.jpg").apply { parentFile!!.mkdirs() }
                .also { ImageIO.write(BufferedImage(8 * i, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        }
        media = runBlocking { MediaRepository(context).scan(origin = "test") }.sortedBy { it.name }
    }

    private fun inMediaStore(uri: String) =
        context.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use { it.count }

    private fun cellCount() = compose.onAllNodes(cells).fetchSemanticsNodes().size

    @Test
    fun binRestoresOneDeletesOnePermanentlyAndEmptiesWithConfirm() {
        runBlocking { achievements.organize(media, "DELETE") }
        // Permanent delete as the app does it once the system delete request is confirmed.
        val permanentDelete: (List<String>) -> Unit = { uris ->
            uris.forEach { context.contentResolver.delete(Uri.parse(it), null, null) }
            runBlocking { achievements.deleted(uris, media) }
        }
        compose.setContent {
            val records by db.organizeDao().observeByStatus("DELETE").collectAsState(emptyList())
            RecycleBinScreen(
                records = records,
                mediaItems = media,
                onBack = {},
                onRestore = { runBlocking { achievements.undo(it) } },
                onPermanentDelete = permanentDelete,
                onClearAll = { permanentDelete(records.map { it.mediaUri }) },
            )
        }
        compose.waitUntil(5_000) { cellCount() == 3 }

        compose.onAllNodes(cells).onFirst().performTouchInput { longClick() }
        compose.onNodeWithText("已选 1").assertExists()
        compose.onNodeWithText("恢复 (1)").performClick()
        compose.waitUntil(5_000) { cellCount() == 2 }
        val restored = media.single { runBlocking { db.organizeDao().get(it.uri.toString()) } == null }

        compose.onAllNodes(cells).onFirst().performTouchInput { longClick() }
        compose.onNodeWithText("删除 (1)").performClick()
        compose.waitUntil(5_000) { cellCount() == 1 }
        assertEquals(1, media.count { inMediaStore(it.uri.toString()) == 0 })

        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("确认清空").performClick()
        compose.waitUntil(5_000) { cellCount() == 0 }
        compose.onNodeWithText("回收站是空的").assertExists()
        assertEquals(listOf(restored), media.filter { inMediaStore(it.uri.toString()) == 1 })
    }

    @Test
    fun historyFiltersCountAndShowEachStatus() {
        runBlocking {
            achievements.organize(media.take(1), "KEEP")
            achievements.organize(media.subList(1, 2), "DELETE")
            achievements.organize(media.takeLast(1), "ALBUM")
        }
        compose.setContent {
            val records by db.organizeDao().observeAllRecordsOrdered().collectAsState(emptyList())
            OrganizedHistoryScreen(records = records, mediaItems = media, onBack = {})
        }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("全部 3")).fetchSemanticsNodes().isNotEmpty() }
        listOf("保留 1", "待删除 1", "归纳 1").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("待删除 1").performClick()
        compose.onNodeWithText("待删除").assertExists()
        compose.onNodeWithText("保留").assertDoesNotExist()
        compose.onNodeWithText("归纳 1").performClick()
        compose.onNodeWithText("归纳").assertExists()
        compose.onNodeWithText("待删除").assertDoesNotExist()
    }

    @Test
    fun favouritesListAndRemoveWithConfirm() {
        runBlocking { media.take(2).forEach { db.favoriteDao().add(FavoriteMediaEntity(it.uri.toString(), 1L)) } }
        val favourites = db.favoriteDao().observeUris().map { uris -> media.filter { it.uri.toString() in uris } }
        compose.setContent {
            val items by favourites.collectAsState(emptyList())
            FavoritesScreen(favorites = items, onBack = {}, onToggleFavorite = { item ->
                runBlocking { db.favoriteDao().remove(item.uri.toString()) }
            })
        }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("2 个文件")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("取消收藏"))).onFirst().performClick()
        compose.onNodeWithText("确定要将「${media[0].name}」从收藏中移除吗？").assertExists()
        compose.onNode(hasText("取消收藏") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("1 个文件")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(media[1].uri.toString()), runBlocking { db.favoriteDao().allUris() })
    }
}
