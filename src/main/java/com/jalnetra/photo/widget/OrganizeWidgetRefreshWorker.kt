/*
 * Recomputes the organize widget's counts in the background and hands them to OrganizeWidgetStore.
 * The counts come from a media scan, the organize and similarity tables, and the stored video
 * threshold. enqueue schedules one expedited request under a fixed unique name. WorkManager then
 * runs doWork and, when it needs a foreground notification, getForegroundInfo. Without media
 * permission the stored state is only re-rendered. Cancellation is logged and rethrown, while any
 * other failure is logged and retried.
 */
package com.jalnetra.photo.widget

import android.Manifest
import android.app.NotificationChannel
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.R
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.VideoThreshold
import com.jalnetra.photo.domain.isOnThisDay
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class OrganizeWidgetRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // Sets up the logger before the log, event and flush calls below use it.
        AppLogger.init(applicationContext)
        // Without media permission only the stored state can be re-rendered.
        if (!hasAnyMediaAccess(applicationContext)) {
            // A false result from refresh becomes a retry instead of a silent success.
            return if (OrganizeWidgetStore.refresh(applicationContext)) Result.success() else Result.retry()
        }
        return try {
            val media = MediaRepository(applicationContext).scan("widget")
            val db = AppDatabase.getInstance(applicationContext)
            // Makes each membership test in the counts below a hash lookup. URIs are compared as
            // strings, so a media URI must match the stored text exactly.
            val organizedUris = db.organizeDao().allUris().toHashSet()
            // first() reads the current stored threshold once and stops collecting.
            val videoThresholdMb = SettingsStore(applicationContext).videoThresholdMb.first()
            // Each count is a separate pass over the scanned list. For example, 10 screenshots
            // with 4 of their URIs in the organize table give screenshotTotal 10 and
            // screenshotOrganized 4. The random counts include only items not yet organized.
            val snapshot = OrganizeWidgetSnapshot(
                screenshotTotal = media.count { it.isScreenshot },
                screenshotOrganized = media.count { it.isScreenshot && organizedUris.contains(it.uri.toString()) },
                similarGroups = db.similarityDao().groupCount(),
                bigVideos = media.count {
                    // The comparison is inclusive, so a video exactly at the threshold in bytes is
                    // counted.
                    it.type == MediaType.VIDEO && it.size >= VideoThreshold.bytes(videoThresholdMb)
                },
                onThisDayItems = media.count { it.isOnThisDay() },
                randomPhotos = media.count { it.type == MediaType.PHOTO && !organizedUris.contains(it.uri.toString()) },
                randomVideos = media.count { it.type == MediaType.VIDEO && !organizedUris.contains(it.uri.toString()) }
            )
            // If update returns false, check throws IllegalStateException, which the catch below
            // turns into a retry.
            check(OrganizeWidgetStore.update(applicationContext, snapshot)) { "Native widget update failed" }
            AppLogger.log("Widget", "background_worker_completed media=${media.size}")
            AppLogger.flush()
            Result.success()
        } catch (t: Throwable) {
            // Coroutine cancellation uses this same exception type on the JVM, so a stopped worker
            // takes this branch rather than the retry path.
            if (t is CancellationException) {
                // A logging failure is swallowed so the original cancellation is the exception
                // that propagates.
                try {
                    AppLogger.event(
                        tag = "Widget",
                        event = "background_refresh",
                        outcome = "cancelled",
                        fields = mapOf(
                            "workId" to id.toString(),
                            "attempt" to runAttemptCount,
                            "stopped" to isStopped
                        )
                    )
                } catch (_: Throwable) {
                }
                throw t
            }
            // Only the exception's class name and message are recorded, not its stack trace.
            AppLogger.log("Widget", "background_worker_failed=${t.javaClass.simpleName}:${t.message}")
            AppLogger.flush()
            Result.retry()
        }
    }

    /** Expedited work runs as a foreground service below API 31, which needs this notification. */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val name = applicationContext.getString(R.string.organize_widget_name)
        NotificationManagerCompat.from(applicationContext).createNotificationChannel(
            NotificationChannel(UNIQUE_WORK, name, NotificationManagerCompat.IMPORTANCE_MIN)
        )
        val notification = NotificationCompat.Builder(applicationContext, UNIQUE_WORK)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(name)
            .build()
        // The notification id comes from the unique work name, so it is the same on every run.
        return ForegroundInfo(UNIQUE_WORK.hashCode(), notification)
    }

    companion object {
        private const val UNIQUE_WORK = "organize-widget-background-refresh"

        /**
         * REPLACE cancels any pending or running request with this name in favour of the new one.
         * When expedited quota runs out, the request runs as normal work.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(OrganizeWidgetRefreshWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        /**
         * A single granted permission is enough. On API 34 and above, partial user-selected access
         * also counts.
         */
        private fun hasAnyMediaAccess(context: Context): Boolean {
            return when {
                Build.VERSION.SDK_INT >= 34 ->
                    has(context, Manifest.permission.READ_MEDIA_IMAGES) ||
                        has(context, Manifest.permission.READ_MEDIA_VIDEO) ||
                        has(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    has(context, Manifest.permission.READ_MEDIA_IMAGES) ||
                        has(context, Manifest.permission.READ_MEDIA_VIDEO)
                else -> has(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        private fun has(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
