/*
 * Limits free users to a fixed number of distinct media items per calendar day. It stores SHA-256
 * digests of their URIs in shared preferences that reset when the local date changes. canProcess
 * and filterAllowed only check the quota, and record is what counts an item, so each processed
 * item must be passed to record.
 */
package com.jalnetra.photo.data.auth

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.time.LocalDate

object DailyOrganizeQuota {
    const val FREE_DAILY_LIMIT = 20
    private const val PREFS = "membership_daily_quota"
    private const val KEY_DATE = "date"
    private const val KEY_ITEMS = "items"

    fun used(context: Context): Int = itemsForToday(context).size

    fun remaining(context: Context): Int = (FREE_DAILY_LIMIT - used(context)).coerceAtLeast(0)

    fun canProcess(context: Context, mediaUri: String): Boolean {
        val digest = digest(mediaUri)
        val items = itemsForToday(context)
        // An item already counted today stays allowed even after the limit is reached.
        return items.contains(digest) || items.size < FREE_DAILY_LIMIT
    }

    /**
     * Example: with 18 used and three new URIs, the first two pass and the third is dropped;
     * nothing is saved.
     */
    fun filterAllowed(context: Context, mediaUris: List<String>): List<String> {
        val items = itemsForToday(context).toHashSet()
        var used = items.size
        return buildList(mediaUris.size) {
            mediaUris.forEach { uri ->
                val digest = digest(uri)
                when {
                    // A repeated URI in the same list passes again without using more quota.
                    items.contains(digest) -> add(uri)
                    used < FREE_DAILY_LIMIT -> {
                        add(uri)
                        items.add(digest)
                        used += 1
                    }
                }
            }
        }
    }

    fun record(context: Context, mediaUri: String) {
        val preferences = preferencesForToday(context)
        // Copied because the set returned by getStringSet must not be modified in place.
        val items = preferences.getStringSet(KEY_ITEMS, emptySet()).orEmpty().toHashSet()
        // A URI already counted today is not stored twice.
        if (!items.add(digest(mediaUri))) return
        preferences.edit().putStringSet(KEY_ITEMS, items).apply()
    }

    private fun itemsForToday(context: Context): Set<String> =
        preferencesForToday(context).getStringSet(KEY_ITEMS, emptySet()).orEmpty()

    private fun preferencesForToday(context: Context): SharedPreferences {
        val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        // The first access on a new day clears the previous day's items and stores today's date.
        if (preferences.getString(KEY_DATE, null) != today) {
            preferences.edit().clear().putString(KEY_DATE, today).apply()
        }
        return preferences
    }

    // Items are stored as SHA-256 hex hashes of the media URI.
    private fun digest(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
