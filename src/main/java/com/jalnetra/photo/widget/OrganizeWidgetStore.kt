/*
 * Stores the organize-widget counts and each widget's settings in one private SharedPreferences
 * file, and triggers re-rendering. The counts form a single global snapshot shared by every
 * widget, while settings keys carry the widget id as a prefix. saveConfig, deleteConfig and update
 * all write under writeLock and use commit, so each call blocks until its write is done; reads
 * take no lock. update stores the snapshot and then calls refresh, which reads the stored values
 * back, so widgets render what was persisted.
 */
package com.jalnetra.photo.widget

import android.content.Context
import com.jalnetra.photo.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrganizeWidgetStore {
    private const val PREFS = "organize_widget"
    private val writeLock = Any()

    /**
     * Any missing key reads as 0, so before the first update every count in the snapshot is zero.
     */
    fun read(context: Context): OrganizeWidgetSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return OrganizeWidgetSnapshot(
            screenshotTotal = prefs.getInt("screenshot_total", 0),
            screenshotOrganized = prefs.getInt("screenshot_organized", 0),
            similarGroups = prefs.getInt("similar_groups", 0),
            bigVideos = prefs.getInt("big_videos", 0),
            onThisDayItems = prefs.getInt("on_this_day_items", 0),
            randomPhotos = prefs.getInt("random_photos", 0),
            randomVideos = prefs.getInt("random_videos", 0)
        )
    }

    fun readConfig(context: Context, appWidgetId: Int): OrganizeWidgetConfig {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Contents are saved as comma-joined storage ids. Unknown ids are dropped and repeats
        // removed, so "similar,bogus,similar" gives [SIMILAR]. A missing key, or a list with no
        // valid id left, falls back to the default OrganizeWidgetConfig contents.
        val contents = prefs.getString("config_${appWidgetId}_contents", null)
            ?.split(',')
            ?.mapNotNull { WidgetContent.fromStorage(it) }
            ?.distinct()
            ?.takeIf { it.isNotEmpty() }
            ?: OrganizeWidgetConfig().contents
        // The primary must be one of the contents, or it becomes the first entry. For example,
        // contents [SIMILAR, BIG_VIDEO] with a stored primary "screenshots" gives SIMILAR.
        val primary = WidgetContent.fromStorage(
            prefs.getString("config_${appWidgetId}_primary", null).orEmpty()
        )?.takeIf { it in contents } ?: contents.first()
        // A missing or unrecognized layout becomes FOCUS through WidgetLayout.fromStorage.
        val layout = WidgetLayout.fromStorage(
            prefs.getString("config_${appWidgetId}_layout", null)
        )
        return OrganizeWidgetConfig(contents, primary, layout)
    }

    fun saveConfig(
        context: Context,
        appWidgetId: Int,
        config: OrganizeWidgetConfig
    ) {
        // All writes to the shared preferences file go through one lock.
        synchronized(writeLock) {
            // commit writes synchronously on the caller's thread, because saveConfig is not a
            // suspend function.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(
                    "config_${appWidgetId}_contents",
                    config.contents.joinToString(",") { it.storageId }
                )
                .putString("config_${appWidgetId}_primary", config.primary.storageId)
                .putString("config_${appWidgetId}_layout", config.layout.storageId)
                .commit()
        }
    }

    /**
     * All three keys for every id go into one editor and are committed together. An empty array
     * commits no changes.
     */
    fun deleteConfig(context: Context, appWidgetIds: IntArray) {
        synchronized(writeLock) {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            appWidgetIds.forEach { appWidgetId ->
                editor.remove("config_${appWidgetId}_contents")
                    .remove("config_${appWidgetId}_primary")
                    .remove("config_${appWidgetId}_layout")
            }
            editor.commit()
        }
    }

    /**
     * Persists the snapshot on the IO dispatcher, then re-renders the widgets
     * on the main thread.
     */
    suspend fun update(context: Context, snapshot: OrganizeWidgetSnapshot): Boolean {
        // Only the write moves to the IO dispatcher, and the lock is held inside that block.
        withContext(Dispatchers.IO) {
            synchronized(writeLock) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt("screenshot_total", snapshot.screenshotTotal)
                    .putInt("screenshot_organized", snapshot.screenshotOrganized)
                    .putInt("similar_groups", snapshot.similarGroups)
                    .putInt("big_videos", snapshot.bigVideos)
                    .putInt("on_this_day_items", snapshot.onThisDayItems)
                    .putInt("random_photos", snapshot.randomPhotos)
                    .putInt("random_videos", snapshot.randomVideos)
                    .commit()
            }
        }
        // The result comes from refresh alone; the commit result is ignored.
        return refresh(context)
    }

    /** Re-renders all widgets from the stored snapshot on the main thread. */
    suspend fun refresh(context: Context): Boolean = withContext(Dispatchers.Main.immediate) {
        // Reading and rendering use the application context, whatever context the caller passed.
        val applicationContext = context.applicationContext
        val snapshot = read(applicationContext)
        // A failure in the renderer is caught here, logged below, and reported as false instead of
        // thrown.
        val result = runCatching {
            val ids = OrganizeWidgetRenderer.updateAll(applicationContext, snapshot)
            AppLogger.log(
                "Widget",
                "native_remote_views_updated ids=${ids.joinToString()} snapshot=${snapshot.logValue()}"
            )
        }
        result.exceptionOrNull()?.let {
            AppLogger.log(
                "Widget",
                "native_remote_views_update_failed=${it.javaClass.simpleName}:${it.message}"
            )
        }
        // The log is flushed on both the success and the failure path.
        AppLogger.flush()
        result.isSuccess
    }
}
