package com.jalnetra.photo.data.remote

import android.os.SystemClock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared cache for remote profile promotional content.
 *
 * Keeping the cache in one process-scoped owner lets every caller observe the
 * same announcement and activity data instead of fetching it separately.
 */
object ProfilePromoStore {
    private const val MIN_REFRESH_INTERVAL_MS = 2_000L

    private val mutex = Mutex()
    private var lastFetchAt = 0L
    private var lastToken: String? = null

    private val mutableAnnouncements = MutableStateFlow<List<RemoteAnnouncement>>(emptyList())
    private val mutableActivities = MutableStateFlow<List<RemoteActivityCard>>(emptyList())

    val announcements: StateFlow<List<RemoteAnnouncement>> = mutableAnnouncements
    val activities: StateFlow<List<RemoteActivityCard>> = mutableActivities

    /**
     * Refreshes whichever promo payloads the active backend can answer.
     *
     * A failed activity request must not erase the most recent announcements;
     * likewise, announcement failure only preserves the previous announcement
     * cache.
     */
    suspend fun refresh(accessToken: String? = null, force: Boolean = false) {
        // The lock is held across the fetch, so concurrent callers wait, then usually return early
        // on the fresh timestamp.
        mutex.withLock {
            // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or skip the
            // window.
            val now = SystemClock.elapsedRealtime()

            // Login/logout changes the Authorization value without changing the
            // visible screen, so a different token invalidates this
            // process-local cache.
            val identityChanged = lastToken != accessToken
            // A lastFetchAt of 0 means never fetched. Example: fetched at 10_000, a call at 11_500
            // is skipped and one at 12_000 refetches.
            val withinRefreshWindow =
                lastFetchAt > 0L && now - lastFetchAt < MIN_REFRESH_INTERVAL_MS
            if (!force && !identityChanged && withinRefreshWindow) return

            coroutineScope {
                // Fetch independently so one endpoint cannot serialize or
                // contaminate the other; each call owns its fallback policy.
                val nextAnnouncements = async { runCatching { PhotoApi.announcements() }.getOrNull() }
                val nextActivities = async { runCatching { PhotoApi.currentActivities(accessToken) }.getOrNull() }
                val announcements = nextAnnouncements.await()
                val activities = nextActivities.await()
                if (announcements != null) mutableAnnouncements.value = announcements
                if (activities != null) mutableActivities.value = activities
                // If both requests fail, neither token nor time is recorded, so the next call
                // retries at once instead of waiting out the window.
                if (announcements != null || activities != null) {
                    lastToken = accessToken
                    // Stamped after the fetches finish rather than with now, so the window counts
                    // from completion.
                    lastFetchAt = SystemClock.elapsedRealtime()
                }
            }
        }
    }
}
