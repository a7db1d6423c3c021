/*
 * Records a diagnostic snapshot of the app to AppLogger as up to three events: install state,
 * local database record counts, and similarity index progress. The install event compares the
 * version stored in private preferences with the hard-coded current version, then stores the
 * current one for the next run. The database and index events share one failure guard, so an error
 * there is logged as a single failure event.
 */
package com.jalnetra.photo.data.diagnostics

import android.content.Context
import android.os.Build
import androidx.work.WorkManager
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DiagnosticSnapshot {
    /**
     * The returned Result is the one from the guarded database section, but an exception from the
     * package lookup or the preferences is thrown rather than wrapped. The IO dispatcher suits the
     * database queries and the blocking WorkManager wait.
     */
    suspend fun record(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val installPrefs = appContext.getSharedPreferences("diagnostic_install", Context.MODE_PRIVATE)
        // This is null on the first run, before any version has been stored.
        val previousVersion = installPrefs.getString("last_version", null)
        // isUpgrade is true only for a different stored version: a stored "1.1.1" gives true,
        // while null or "1.1.2" gives false.
        AppLogger.event(
            domain = "Install",
            action = "install_state",
            outcome = "snapshot",
            fields = mapOf(
                "firstInstallTime" to packageInfo.firstInstallTime,
                "lastUpdateTime" to packageInfo.lastUpdateTime,
                "currentVersion" to "1.1.2",
                "versionCode" to 17,
                "previousVersion" to previousVersion,
                "isUpgrade" to (previousVersion != null && previousVersion != "1.1.2"),
                "databaseVersion" to 5,
                "abi" to Build.SUPPORTED_ABIS.firstOrNull()
            )
        )
        // This is written after the event, so the event sees the prior run's value; apply() saves
        // it asynchronously.
        installPrefs.edit().putString("last_version", "1.1.2").apply()

        // If any count or state query throws, the remaining events are skipped, a failure event is
        // logged, and the returned Result is a failure.
        runCatching {
            val database = AppDatabase.getInstance(appContext)
            AppLogger.event(
                domain = "DataSnapshot",
                action = "local_data",
                outcome = "snapshot",
                fields = mapOf(
                    "organizeRecords" to database.organizeDao().count(),
                    "recycleBinRecords" to database.organizeDao().countByStatus("DELETE"),
                    "favorites" to database.favoriteDao().count(),
                    "mediaTags" to database.mediaTagDao().count(),
                    "compressionTasks" to database.compressionDao().taskCount(),
                    "compressionHistory" to database.compressionDao().historyCount(),
                    "similarityFeatures" to database.similarityDao().featureCount(),
                    "similarityGroups" to database.similarityDao().groupCount()
                )
            )
            // A null state is reported with zero counts and a null status and message.
            val state = database.similarityDao().currentState()
            // An unanswered or failed WorkManager query is reported as no work.
            val workInfos = runCatching {
                // get() blocks this IO thread for at most two seconds.
                WorkManager.getInstance(appContext)
                    .getWorkInfosForUniqueWork("high-confidence-similarity-index")
                    .get(2, TimeUnit.SECONDS)
            }.getOrDefault(emptyList())
            // workAttempts is the highest runAttemptCount among the entries, or 0 when there are
            // none. Heap fields are merged in, and on a key clash the heap value replaces the one
            // on the left.
            AppLogger.event(
                domain = "SimilaritySnapshot",
                action = "index_state",
                outcome = "snapshot",
                fields = mapOf(
                    "status" to state?.status,
                    "processed" to (state?.processed ?: 0),
                    "total" to (state?.total ?: 0),
                    "lastCompletedAt" to (state?.lastCompletedAt ?: 0L),
                    "message" to state?.message,
                    "workStates" to workInfos.joinToString(",") { it.state.name },
                    "workAttempts" to (workInfos.maxOfOrNull { it.runAttemptCount } ?: 0),
                    "runtimeRunning" to SimilarityIndexWorker.isAnalysisRunning()
                ) + AppLogger.heapSnapshot()
            )
        }.onFailure { throwable ->
            AppLogger.event(
                domain = "DataSnapshot",
                action = "local_data",
                outcome = "failure",
                fields = mapOf(
                    "error" to throwable.javaClass.simpleName,
                    "message" to throwable.message
                )
            )
        }
    }
}
