/*
 * Filters remote announcements against ids already marked seen, which are kept as a string set in
 * private shared preferences. unseen reads that set and drops any announcement whose id, as text,
 * is in it. markSeen adds one id and rewrites the set, trimmed to the 200 largest numeric ids.
 */
package com.jalnetra.photo.ui.announcement

import android.content.Context
import com.jalnetra.photo.data.remote.RemoteAnnouncement

object AnnouncementStore {
    private const val PREFS = "announcement_preferences"
    private const val SEEN_IDS = "seen_ids"

    fun unseen(
        context: Context,
        announcements: List<RemoteAnnouncement>
    ): List<RemoteAnnouncement> {
        val seen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(SEEN_IDS, emptySet())
            .orEmpty()

        return announcements.filterNot { seen.contains(it.id.toString()) }
    }

    fun markSeen(context: Context, id: Long) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = preferences.getStringSet(SEEN_IDS, emptySet()).orEmpty().toMutableSet()
        seen += id.toString()

        // Keep the seen-set bounded to the 200 newest (largest) ids; the stored set has no order.
        val bounded = seen.sortedBy { it.toLongOrNull() ?: 0L }.takeLast(200).toSet()
        preferences.edit().putStringSet(SEEN_IDS, bounded).apply()
    }
}
