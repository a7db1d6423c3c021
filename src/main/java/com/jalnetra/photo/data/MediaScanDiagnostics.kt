/*
 * Records media-scan results and similarity-analysis inputs so that logs can show whether the
 * photo or video set changed between scans or while an analysis was running. `observed` counts
 * items by type and builds order-independent signatures. It compares them with the previous
 * snapshot, taken from memory or else restored from shared preferences, logs the comparison, and
 * persists complete scans that differ. `beginAnalysis` and `analysis` with phase "loaded" set the
 * active analysis that `observed` checks for a scope change, and `endAnalysis` clears it. Mutating
 * methods are synchronized, while the volatile fields allow unsynchronized reads such as
 * `activeAnalysisId`.
 */
package com.jalnetra.photo.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.diagnostics.MediaAccessDiagnostics
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

/**
 * 扫描环境诊断和恢复元数据，关联分类扫描与后续分析输入是否发生变化。
 */
internal object MediaScanDiagnostics {
    /**
     * `at` is elapsed-realtime millis, so ages are only meaningful within one boot, and `wallAt`
     * is wall-clock time. A restored snapshot uses at = -1, which makes `observed` report no age
     * for it.
     */
    private data class Snapshot(
        val id: String, val origin: String,
        val photos: Int, val videos: Int,
        val photoSignature: String, val videoSignature: String,
        val queryComplete: Boolean,
        val at: Long, val wallAt: Long = 0,
    )
    /**
     * `beginAnalysis` sets only the id, so the input fields stay null until `analysis` runs with
     * phase "loaded".
     */
    private data class Analysis(
        val id: String,
        val photos: Int? = null,
        val signature: String? = null,
        val inputScan: String? = null,
    )
    /**
     * Holds only snapshots observed in this process; a snapshot restored from preferences is used
     * for comparison but never stored here.
     */
    @Volatile private var latest: Snapshot? = null
    @Volatile private var activeAnalysis: Analysis? = null

    fun activeAnalysisId(): String? = activeAnalysis?.id

    @Synchronized fun beginAnalysis(context: Context, id: String) {
        activeAnalysis = Analysis(id)
        MediaAccessDiagnostics.observe(context, "analysis_start", id)
    }
    @Synchronized fun endAnalysis(id: String) {
        // The id check keeps a late end call for an older analysis from clearing a newer one
        // started since.
        if (activeAnalysis?.id == id) activeAnalysis = null
    }
    fun environment(context: Context, id: String, phase: String) {
        MediaAccessDiagnostics.observe(context, "scan_$phase", id)
        fun granted(permission: String) = ContextCompat.checkSelfPermission(
            context, permission
        ) == PackageManager.PERMISSION_GRANTED
        // On SDK 33+ images and videos have separate permissions, while older versions check
        // READ_EXTERNAL_STORAGE for both. "selected" reports partial photo access, which exists
        // only on 34+.
        AppLogger.event("Scan", "media_access", phase, id, mapOf(
            "sdk" to Build.VERSION.SDK_INT,
            "images" to if (Build.VERSION.SDK_INT >= 33)
                granted(Manifest.permission.READ_MEDIA_IMAGES)
            else granted(Manifest.permission.READ_EXTERNAL_STORAGE),
            "videos" to if (Build.VERSION.SDK_INT >= 33)
                granted(Manifest.permission.READ_MEDIA_VIDEO)
            else granted(Manifest.permission.READ_EXTERNAL_STORAGE),
            "selected" to (Build.VERSION.SDK_INT >= 34 &&
                granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)),
            "storage" to Environment.getExternalStorageState(),
        ))
        // getExternalVolumeNames needs SDK 29. Names are sorted so the logged list is stable
        // between scans, and a failure logs only the exception class under phase "unavailable".
        if (Build.VERSION.SDK_INT >= 29) try {
            val volumes = MediaStore.getExternalVolumeNames(context)
            AppLogger.event(
                "Scan", "media_volumes", phase, id,
                mapOf("volumes" to volumes.sorted().joinToString(",")),
            )
        } catch (e: Exception) {
            AppLogger.event(
                "Scan", "media_volumes", "unavailable", id,
                mapOf("error" to e.javaClass.simpleName),
            )
        }
    }

    /** 扫描完整性只对照真实照片集合；视频变化不得触发照片相似分析。 */
    fun photoSignature(items: List<MediaItem>): String {
        return signature(items, MediaType.PHOTO)
    }

    /**
     * Sum and xor are both order-independent, so reordering items keeps the signature. Example:
     * entries 5 and 9 give sum 14 and xor 12, so the result is "e:c". An empty or filtered-out
     * list gives "0:0". A duplicated entry doubles in the sum but cancels in the xor, and overflow
     * wraps silently.
     */
    private fun signature(items: List<MediaItem>, type: MediaType): String {
        var sum = 0L
        var xor = 0L
        items.forEach {
            if (it.type != type) return@forEach
            // The Int hash is widened to Long before mixing in size and dateModified, so the
            // arithmetic is done in 64 bits.
            val entry = (it.uri.toString().hashCode().toLong() * 31L + it.size) * 31L + it.dateModified
            sum += entry
            xor = xor xor entry
        }
        return "${sum.toString(16)}:${xor.toString(16)}"
    }

    @Synchronized fun observed(
        context: Context, id: String, origin: String,
        items: List<MediaItem>, complete: Boolean,
    ) {
        val cached = latest
        val previous = cached ?: restoredSnapshot(context)
        val photoSignature = photoSignature(items)
        val photos = items.count { it.type == MediaType.PHOTO }
        // Every item that is not a PHOTO counts here, while the video signature covers only VIDEO
        // items.
        val videos = items.size - photos
        val videoSignature = signature(items, MediaType.VIDEO)
        val current = Snapshot(
            id, origin, photos, videos, photoSignature, videoSignature, complete,
            SystemClock.elapsedRealtime(), System.currentTimeMillis(),
        )
        // The in-memory snapshot is replaced even for incomplete queries, but only complete ones
        // are persisted below.
        latest = current
        AppLogger.event("Scan", "media_snapshot", "observed", id, mapOf(
            "origin" to origin,
            "photos" to photos,
            "videos" to videos,
            "queryComplete" to complete,
            "photoSignature" to current.photoSignature,
            "videoSignature" to current.videoSignature,
            "photoSetChanged" to previous?.let {
                // The count is compared as well, so a set change is still flagged if two different
                // sets happen to share a signature.
                current.photoSignature != it.photoSignature || photos != it.photos
            },
            "videoSetChanged" to previous?.let {
                current.videoSignature != it.videoSignature || videos != it.videos
            },
            "activeAnalysis" to activeAnalysis?.id,
            "previousSource" to when {
                cached != null -> "process"
                previous != null -> "persisted"
                else -> "none"
            },
            "previousObservedAt" to previous?.takeIf { it.wallAt > 0 }?.wallAt,
            "previousScan" to previous?.id,
            "photoDelta" to previous?.let { photos - it.photos },
            "previousPhotos" to previous?.photos,
            "previousVideos" to previous?.videos,
            "previousOrigin" to previous?.origin,
            "previousAgeMs" to previous?.takeIf { it.at >= 0 }?.let { current.at - it.at },
            "videoDelta" to previous?.let { videos - it.videos },
        ) + MediaAccessDiagnostics.currentFields())
        // Any exception or OutOfMemoryError from this part is swallowed, so diagnostics never fail
        // the caller.
        try {
            activeAnalysis?.let { analysis ->
                if (previous != null &&
                    (current.photoSignature != previous.photoSignature ||
                        photos != previous.photos)
                ) {
                    // The trigger is a change relative to the previous scan, not relative to the
                    // analysis input; the input fields are logged beside the new values so they
                    // can be compared.
                    AppLogger.event("Similarity", "analysis_scope_observed", "changed", analysis.id, mapOf(
                        "inputScan" to analysis.inputScan,
                        "inputPhotos" to analysis.photos,
                        "inputSignature" to analysis.signature,
                        "observedScan" to id,
                        "previousScan" to previous.id,
                        "observedPhotos" to photos,
                        "observedSignature" to current.photoSignature,
                        "queryComplete" to complete,
                        "reason" to "observed_media_change_not_proof_of_permission_change",
                    ) + MediaAccessDiagnostics.currentFields())
                }
            }
            // Writes only for complete queries, and only when there is no baseline, the baseline
            // was incomplete, or any count or signature differs. Unchanged rescans therefore skip
            // the write.
            if (complete && (previous == null || !previous.queryComplete ||
                current.photoSignature != previous.photoSignature ||
                current.videoSignature != previous.videoSignature ||
                photos != previous.photos || videos != previous.videos)
            ) {
                // The application context is used so the same preferences file is reached from any
                // caller. apply() writes asynchronously.
                context.applicationContext
                    .getSharedPreferences("media_range_diagnostics", Context.MODE_PRIVATE)
                    .edit()
                    .putString("scanId", id)
                    .putString("origin", origin)
                    .putInt("photos", photos)
                    .putInt("videos", videos)
                    .putString("photoSignature", current.photoSignature)
                    .putString("videoSignature", current.videoSignature)
                    .putLong("observedAt", current.wallAt)
                    .apply()
            }
        } catch (_: Exception) {
        } catch (_: OutOfMemoryError) {
        }
    }

    /**
     * Returns null when no scanId was saved. queryComplete is set to true because `observed`
     * persists only complete scans.
     */
    private fun restoredSnapshot(context: Context): Snapshot? = try {
        context.applicationContext
            .getSharedPreferences("media_range_diagnostics", Context.MODE_PRIVATE)
            .let { preferences ->
                preferences.getString("scanId", null)?.let { scanId ->
                    Snapshot(
                        scanId,
                        preferences.getString("origin", "unknown") ?: "unknown",
                        preferences.getInt("photos", 0),
                        preferences.getInt("videos", 0),
                        preferences.getString("photoSignature", "") ?: "",
                        preferences.getString("videoSignature", "") ?: "",
                        queryComplete = true,
                        at = -1,
                        wallAt = preferences.getLong("observedAt", 0),
                    )
                }
            }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    /**
     * Phase "loaded" replaces the active analysis with its input count, its signature and the id
     * of the latest in-process scan. Other phases only log.
     */
    @Synchronized fun analysis(
        context: Context, id: String, phase: String, photoCount: Int, signature: String,
    ) {
        MediaAccessDiagnostics.observe(context, "analysis_$phase", id)
        val observation = latest
        if (phase == "loaded") {
            activeAnalysis = Analysis(
                id, photos = photoCount, signature = signature,
                inputScan = observation?.id,
            )
        }
        AppLogger.event("Similarity", "input_snapshot", phase, id, mapOf(
            "photos" to photoCount,
            "photoSignature" to signature,
            "observedScan" to observation?.id,
            "observedOrigin" to observation?.origin,
            "observedPhotos" to observation?.photos,
            "observedSignature" to observation?.photoSignature,
            "observedQueryComplete" to observation?.queryComplete,
            "observedAgeMs" to observation?.let {
                // This works because `latest` is only ever set from a live clock reading, never
                // from a restored snapshot with at = -1.
                SystemClock.elapsedRealtime() - it.at
            },
            "photoAccess" to MediaAccessDiagnostics.currentFields()["photoAccess"],
            "videoAccess" to MediaAccessDiagnostics.currentFields()["videoAccess"],
        ))
        // Ends by logging permission and volume state under the same id and phase as the input
        // snapshot.
        environment(context, id, phase)
    }
}
