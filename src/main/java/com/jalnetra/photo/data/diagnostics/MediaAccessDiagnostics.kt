/*
 * Samples the app's media read permissions, logs a permission event when the sample differs from
 * the last one held, and keeps that sample in memory and in private shared preferences. observe
 * compares against the in-memory value or, first in a process, the persisted one, then stores and
 * logs; currentFields returns the in-memory sample and is empty until observe has stored one.
 */
package com.jalnetra.photo.data.diagnostics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.MediaScanDiagnostics

object MediaAccessDiagnostics {
    /**
     * Read without the lock by currentFields; written only inside the synchronized observe.
     */
    @Volatile private var last: MediaAccessObservation? = null

    fun currentFields(): Map<String, Any?> = last?.diagnosticFields() ?: emptyMap()

    /**
     * Returns null when an Exception or OutOfMemoryError is thrown; any other Throwable is
     * rethrown.
     */
    @Synchronized fun observe(context: Context, reason: String, actionId: String? = null): MediaAccessObservation? = runCatching {
        // Below API 33 both images and videos check READ_EXTERNAL_STORAGE, so they always match;
        // selected is false below 34.
        val access = MediaAccessObservation(
            sdk = Build.VERSION.SDK_INT,
            images = granted(context, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else @Suppress("DEPRECATION") Manifest.permission.READ_EXTERNAL_STORAGE),
            videos = granted(context, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else @Suppress("DEPRECATION") Manifest.permission.READ_EXTERNAL_STORAGE),
            selected = Build.VERSION.SDK_INT >= 34 && granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        )
        val processBaseline = last == null
        // Unchanged samples return early, so nothing is written or logged.
        if (access == last) return@runCatching access
        val preferences = context.applicationContext.getSharedPreferences("media_access_diagnostics", Context.MODE_PRIVATE)
        val previous = last ?: MediaAccessObservation.decode(preferences.getString("last", null))
        val previousObservedAt = preferences.getLong("observedAt", 0L)
        last = access
        val observedAt = System.currentTimeMillis()
        preferences.edit().putString("last", access.encode()).putLong("observedAt", observedAt).apply()
        // Logged as changed only when a known previous sample differs; a first sample with no
        // history, or one matching the persisted sample, logs as snapshot.
        AppLogger.event("Permission", "media_access_observation", if (previous == null || previous == access) "snapshot" else "changed", actionId, access.fields() + mapOf(
            "reason" to reason,
            "observedAt" to observedAt,
            "activeAnalysis" to MediaScanDiagnostics.activeAnalysisId(),
            "previousPhotoAccess" to previous?.photoMode,
            "previousVideoAccess" to previous?.videoMode,
            "previousImages" to previous?.images,
            "previousVideos" to previous?.videos,
            "previousSelected" to previous?.selected,
            "previousObservedAt" to previousObservedAt.takeIf { it > 0 },
            // Whether the previous observation came from this process or from persisted preferences.
            "previousSource" to when {
                previous == null -> "none"
                processBaseline -> "persisted"
                else -> "process"
            }
        ))
        access
    }.getOrElse { error ->
        if (error !is Exception && error !is OutOfMemoryError) throw error
        null
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
