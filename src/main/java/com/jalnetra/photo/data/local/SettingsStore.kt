/*
 * Stores the app's user settings in the preferences store reached through context.dataStore. Each
 * setting is read as a Flow that maps every preferences snapshot to one value, falling back to a
 * default when its key is absent, and is written by a suspend setter that runs inside edit. When a
 * setter writes, every flow built on context.dataStore.data is recomputed. Several guide flags
 * share a migration rule: if their own key is missing and onboarding_version is at least 1, they
 * read as already seen. Album display options are kept separately for each MediaType, under keys
 * built from its cacheKey.
 */
package com.jalnetra.photo.data.local

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.organize.strategies.GestureAction

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own besides context; every read and write goes through context.dataStore.
 */
class SettingsStore(private val context: Context) {

    /**
     * Every flow here maps the whole snapshot, so it emits again after a write to any key, and
     * collectors can see the same value repeated.
     */
    val swipeAxisLocked: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_SWIPE_AXIS_LOCKED] ?: false }

    /**
     * The value is in megabytes; it reads 512 until setVideoThresholdMb stores a value.
     */
    val videoThresholdMb: Flow<Int> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_VIDEO_THRESHOLD] ?: 512 }

    val defaultCompressionProfile: Flow<Int> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_COMPRESSION_PROFILE] ?: 0 }

    /**
     * Reads true until setFirstLaunchDone writes false; no setter writes it back to true.
     */
    val firstLaunch: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_FIRST_LAUNCH] ?: true }

    /** 已完成的引导版本 */
    val onboardingVersion: Flow<Int> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_ONBOARDING_VERSION] ?: 0 }

    /**
     * Like the other setters, this suspends until edit has persisted the change.
     */
    suspend fun setSwipeAxisLocked(locked: Boolean) {
        context.dataStore.edit { it[Companion.KEY_SWIPE_AXIS_LOCKED] = locked }
    }

    /**
     * A running byte total that only addSpaceSaved changes; it starts at 0.
     */
    val totalSpaceSaved: Flow<Long> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_TOTAL_SAVED] ?: 0L }

    val immersiveBackground: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_IMMERSIVE_BG] ?: true }

    // 删除时是否移入回收站
    val recycleBin: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_RECYCLE_BIN] ?: true }

    // 不再提示"永久删除不可恢复"
    val suppressPermanentDeleteWarning: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_SUPPRESS_PERMANENT_DELETE_WARNING] ?: false }

    // 外观主题
    val appTheme: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_APP_THEME] ?: "system" }

    // 四向手势动作
    val gestureLeft: Flow<String>  = context.dataStore.data.map { it[Companion.KEY_GESTURE_LEFT]  ?: GestureAction.DELETE.name }
    /**
     * Actions are stored as plain strings, and the defaults are GestureAction names; nothing here
     * checks that a stored string names a real action.
     */
    val gestureRight: Flow<String> = context.dataStore.data.map { it[Companion.KEY_GESTURE_RIGHT] ?: GestureAction.KEEP.name }
    val gestureUp: Flow<String>    = context.dataStore.data.map { it[Companion.KEY_GESTURE_UP]    ?: GestureAction.OVERVIEW.name }
    val gestureDown: Flow<String>  = context.dataStore.data.map { it[Companion.KEY_GESTURE_DOWN]  ?: GestureAction.CATEGORIZE.name }

    // 整理页手势说明是否已看过；未记录时，已完成过引导的用户视为已看过
    val guideSeenOrganize: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            val v = prefs[Companion.KEY_GUIDE_SEEN_ORGANIZE]
            // A stored value always wins. With no key and onboarding_version 2, this gives true;
            // with no key and onboarding_version 0 or absent, false; with a stored false and
            // onboarding_version 2, still false.
            if (v == null && (prefs[Companion.KEY_ONBOARDING_VERSION] ?: 0) >= 1) true else v ?: false
        }
    // 已完成的手势引导版本；未记录时，已完成过引导的用户视为当前版本
    val gestureGuideVersion: Flow<Int> =
        context.dataStore.data.map { prefs ->
            val v = prefs[Companion.KEY_GESTURE_GUIDE_VERSION]
            // With no key and onboarding_version ≥1, this reads CURRENT_GESTURE_GUIDE_VERSION (1).
            // Without onboarding it reads 0, so a check such as version < current shows the guide.
            if (v == null && (prefs[Companion.KEY_ONBOARDING_VERSION] ?: 0) >= 1) CURRENT_GESTURE_GUIDE_VERSION else v ?: 0
        }
    /**
     * Unlike the neighbouring guide flags, this one has no onboarding fallback, so upgraded users
     * also read false until it is set.
     */
    val guideSeenAlbum: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[Companion.KEY_GUIDE_SEEN_ALBUM] ?: false }
    // 相似照片分组页的说明是否已看过；升级用户默认已读
    val guideSeenSimilarPhotos: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            val v = prefs[Companion.KEY_GUIDE_SEEN_SIMILAR_PHOTOS]
            // Uses the same fallback as guideSeenOrganize.
            if (v == null && (prefs[Companion.KEY_ONBOARDING_VERSION] ?: 0) >= 1) true else v ?: false
        }
    // 大视频筛选页的说明是否已看过；升级用户默认已读
    val guideSeenBigVideo: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            val v = prefs[Companion.KEY_GUIDE_SEEN_BIG_VIDEO]
            // isFirstUse also reads this flow, so the fallback applies there too.
            if (v == null && (prefs[Companion.KEY_ONBOARDING_VERSION] ?: 0) >= 1) true else v ?: false
        }
    // 文件夹整理页的说明是否已看过；升级用户默认已读
    val guideSeenFolderOrganize: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            val v = prefs[Companion.KEY_GUIDE_SEEN_FOLDER_ORGANIZE]
            // The key behind this flow is stored as guide_seen_folder_organize_v2.
            if (v == null && (prefs[Companion.KEY_ONBOARDING_VERSION] ?: 0) >= 1) true else v ?: false
        }

    /**
     * The key is built on each call from cacheKey, so any two MediaType values with the same
     * cacheKey share one stored setting. The default is "month".
     */
    fun albumViewMode(mediaType: MediaType): Flow<String> =
        context.dataStore.data.map { it[stringPreferencesKey("album_view_mode_${mediaType.cacheKey}")] ?: "month" }
    /**
     * The value is written as given; readers must cope with strings they do not recognise.
     */
    suspend fun setAlbumViewMode(mediaType: MediaType, value: String) {
        context.dataStore.edit { it[stringPreferencesKey("album_view_mode_${mediaType.cacheKey}")] = value }
    }

    /**
     * The default is "newest_first", stored per media type in the same way as albumViewMode.
     */
    fun albumTimeSort(mediaType: MediaType): Flow<String> =
        context.dataStore.data.map { it[stringPreferencesKey("album_time_sort_${mediaType.cacheKey}")] ?: "newest_first" }
    suspend fun setAlbumTimeSort(mediaType: MediaType, value: String) {
        context.dataStore.edit { it[stringPreferencesKey("album_time_sort_${mediaType.cacheKey}")] = value }
    }

    /**
     * The default is "COUNT_DESC"; the key pattern is album_folder_sort_ plus cacheKey.
     */
    fun albumFolderSort(mediaType: MediaType): Flow<String> =
        context.dataStore.data.map { it[stringPreferencesKey("album_folder_sort_${mediaType.cacheKey}")] ?: "COUNT_DESC" }
    suspend fun setAlbumFolderSort(mediaType: MediaType, value: String) {
        context.dataStore.edit { it[stringPreferencesKey("album_folder_sort_${mediaType.cacheKey}")] = value }
    }

    // 相册页按档条数选项，按媒体类型分别记忆
    fun albumSizeOptions(mediaType: MediaType): Flow<String> =
        context.dataStore.data.map { it[stringPreferencesKey("album_size_options_${mediaType.cacheKey}")] ?: "DESC:ALL" }
    /**
     * The value is stored as one opaque string; this class does not parse its "DESC:ALL"-style
     * format.
     */
    suspend fun setAlbumSizeOptions(mediaType: MediaType, value: String) {
        context.dataStore.edit { it[stringPreferencesKey("album_size_options_${mediaType.cacheKey}")] = value }
    }

    /**
     * The value is logged before the edit runs, so the log line appears even if the write then
     * fails.
     */
    suspend fun setVideoThresholdMb(value: Int) { AppLogger.log("Settings","video_threshold_mb=$value"); context.dataStore.edit { it[Companion.KEY_VIDEO_THRESHOLD] = value } }
    /**
     * The profile is an opaque Int whose default is 0; this class gives no meaning to its values.
     */
    suspend fun setDefaultCompressionProfile(value: Int) { AppLogger.log("Settings","compression_profile=$value"); context.dataStore.edit { it[Companion.KEY_COMPRESSION_PROFILE] = value } }
    suspend fun setFirstLaunchDone() { context.dataStore.edit { it[Companion.KEY_FIRST_LAUNCH] = false } }
    /** 记录完成的引导版本 */
    suspend fun setOnboardingCompleted(version: Int = CURRENT_ONBOARDING_VERSION) {
        context.dataStore.edit { it[Companion.KEY_ONBOARDING_VERSION] = version }
    }
    /**
     * The read and the write run in one edit transaction, so concurrent calls do not lose updates.
     * Negative bytes lower the total, and nothing clamps it or guards against Long overflow.
     */
    suspend fun addSpaceSaved(bytes: Long) {
        context.dataStore.edit { prefs ->
            val prev = prefs[Companion.KEY_TOTAL_SAVED] ?: 0L
            prefs[Companion.KEY_TOTAL_SAVED] = prev + bytes
        }
    }
    /**
     * Like the theme and recycle-bin setters, this logs the value it is about to store.
     */
    suspend fun setImmersiveBackground(value: Boolean) { AppLogger.log("Settings","immersive_background=$value"); context.dataStore.edit { it[Companion.KEY_IMMERSIVE_BG] = value } }
    suspend fun setRecycleBin(value: Boolean) { AppLogger.log("Settings","recycle_bin=$value"); context.dataStore.edit { it[Companion.KEY_RECYCLE_BIN] = value } }
    suspend fun setSuppressPermanentDeleteWarning(value: Boolean) { context.dataStore.edit { it[Companion.KEY_SUPPRESS_PERMANENT_DELETE_WARNING] = value } }
    suspend fun setAppTheme(value: String) { AppLogger.log("Settings","app_theme=$value"); context.dataStore.edit { it[Companion.KEY_APP_THEME] = value } }
    /**
     * All four keys are written in one edit, so no snapshot holds a mix of old and new directions.
     */
    suspend fun setGestureActions(left: String, right: String, up: String, down: String) {
        AppLogger.log("Settings","gestures left=$left right=$right up=$up down=$down")
        context.dataStore.edit {
            it[Companion.KEY_GESTURE_LEFT]  = left
            it[Companion.KEY_GESTURE_RIGHT] = right
            it[Companion.KEY_GESTURE_UP]    = up
            it[Companion.KEY_GESTURE_DOWN]  = down
        }
    }
    /**
     * Writing false here stops the onboarding fallback, because a stored value always wins.
     */
    suspend fun setGuideSeenOrganize(value: Boolean) { context.dataStore.edit { it[Companion.KEY_GUIDE_SEEN_ORGANIZE] = value } }
    /**
     * The default stores the current version, which is 1.
     */
    suspend fun setGestureGuideCompleted(version: Int = CURRENT_GESTURE_GUIDE_VERSION) { context.dataStore.edit { it[Companion.KEY_GESTURE_GUIDE_VERSION] = version } }
    suspend fun setGuideSeenAlbum(value: Boolean) { context.dataStore.edit { it[Companion.KEY_GUIDE_SEEN_ALBUM] = value } }
    suspend fun setGuideSeenSimilarPhotos(value: Boolean) { context.dataStore.edit { it[Companion.KEY_GUIDE_SEEN_SIMILAR_PHOTOS] = value } }
    suspend fun setGuideSeenBigVideo(value: Boolean) { context.dataStore.edit { it[Companion.KEY_GUIDE_SEEN_BIG_VIDEO] = value } }
    // 大视频页的首次使用说明：记在 guide_seen_big_video 上
    suspend fun isFirstUse(key: String): Boolean = !guideSeenBigVideo.first()
    /**
     * Sets guide_seen_big_video to true whatever key is passed.
     */
    suspend fun markFirstUseCompleted(key: String) = setGuideSeenBigVideo(true)
    suspend fun setGuideSeenFolderOrganize(value: Boolean) { context.dataStore.edit { it[Companion.KEY_GUIDE_SEEN_FOLDER_ORGANIZE] = value } }

    companion object {
        /**
         * Compared against gestureGuideVersion, and also returned by it as the migration fallback.
         */
        const val CURRENT_GESTURE_GUIDE_VERSION = 1
        /**
         * The default version written by setOnboardingCompleted.
         */
        const val CURRENT_ONBOARDING_VERSION = 2

        /**
         * These strings are the names stored on disk. Changing one makes existing users read its
         * default, because the old value is left under the previous name.
         */
        internal val KEY_VIDEO_THRESHOLD = androidx.datastore.preferences.core.intPreferencesKey("video_threshold_mb")
        internal val KEY_COMPRESSION_PROFILE = androidx.datastore.preferences.core.intPreferencesKey("compression_profile")
        internal val KEY_FIRST_LAUNCH = androidx.datastore.preferences.core.booleanPreferencesKey("first_launch")
        internal val KEY_ONBOARDING_VERSION = androidx.datastore.preferences.core.intPreferencesKey("onboarding_version")
        internal val KEY_TOTAL_SAVED = androidx.datastore.preferences.core.longPreferencesKey("total_space_saved")
        internal val KEY_IMMERSIVE_BG = androidx.datastore.preferences.core.booleanPreferencesKey("immersive_background")
        internal val KEY_RECYCLE_BIN = androidx.datastore.preferences.core.booleanPreferencesKey("recycle_bin")
        internal val KEY_SUPPRESS_PERMANENT_DELETE_WARNING = androidx.datastore.preferences.core.booleanPreferencesKey("suppress_permanent_delete_warning")
        internal val KEY_APP_THEME = androidx.datastore.preferences.core.stringPreferencesKey("app_theme")
        internal val KEY_GESTURE_LEFT  = androidx.datastore.preferences.core.stringPreferencesKey("gesture_left")
        internal val KEY_SWIPE_AXIS_LOCKED = androidx.datastore.preferences.core.booleanPreferencesKey("swipe_axis_locked")
        internal val KEY_GESTURE_RIGHT = androidx.datastore.preferences.core.stringPreferencesKey("gesture_right")
        internal val KEY_GESTURE_UP    = androidx.datastore.preferences.core.stringPreferencesKey("gesture_up")
        internal val KEY_GESTURE_DOWN  = androidx.datastore.preferences.core.stringPreferencesKey("gesture_down")
        internal val KEY_GUIDE_SEEN_ORGANIZE = androidx.datastore.preferences.core.booleanPreferencesKey("guide_seen_organize")
        internal val KEY_GESTURE_GUIDE_VERSION = androidx.datastore.preferences.core.intPreferencesKey("gesture_guide_version")
        internal val KEY_GUIDE_SEEN_ALBUM = androidx.datastore.preferences.core.booleanPreferencesKey("guide_seen_album")
        internal val KEY_GUIDE_SEEN_SIMILAR_PHOTOS = androidx.datastore.preferences.core.booleanPreferencesKey("guide_seen_similar_photos")
        internal val KEY_GUIDE_SEEN_BIG_VIDEO = androidx.datastore.preferences.core.booleanPreferencesKey("guide_seen_big_video")
        /**
         * The stored name ends in _v2 while the constant does not; readers and writers must both
         * use this constant.
         */
        internal val KEY_GUIDE_SEEN_FOLDER_ORGANIZE =
            androidx.datastore.preferences.core.booleanPreferencesKey("guide_seen_folder_organize_v2")
    }
}
