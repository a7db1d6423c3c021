package com.jalnetra.photo.data.similarity

import android.content.Context
import android.os.Process
import androidx.work.ListenableWorker
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.domain.MediaItem
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SimilarityIndexRunner {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val job = AtomicReference<Job?>(null)

    fun start(
        context: Context,
        fullRebuild: Boolean,
        resume: Boolean,
        photos: List<MediaItem>? = null,
    ) {
        val app = context.applicationContext
        // Locking on the reference makes the check-and-replace atomic, so two concurrent start
        // calls cannot both launch a job.
        synchronized(job) {
            val current = job.get()
            // A non-rebuild request is dropped while a job is running. A full rebuild always
            // replaces the running job.
            if (current?.isActive == true && !fullRebuild) {
                AppLogger.event("Similarity", "index_analysis", "kept", metadata = mapOf("reason" to "already_running", "resume" to resume))
                return
            }
            job.set(scope.launch {
                // The new job waits for the previous one to finish, so two sessions never run at
                // the same time.
                current?.cancel()
                current?.join()
                val foreground = AppLogger.currentAppState() == "foreground"
                // Failures to change the thread priority are ignored.
                runCatching { Process.setThreadPriority(if (foreground) Process.THREAD_PRIORITY_DEFAULT else -2) }
                // Up to three attempts. Every attempt after the first resumes.
                repeat(3) { retry ->
                    val session = SimilarityAnalysisSession(
                        applicationContext = app,
                        id = UUID.randomUUID(),
                        runAttemptCount = retry,
                        manual = true,
                        fullRebuild = fullRebuild,
                        resumeRequested = resume || retry > 0,
                        photos = photos,
                    )
                    val result = SimilarityIndexAnalysis.execute(session)
                    // Success and failure both end the runner. Only a retry result leads to
                    // another attempt.
                    if (result != ListenableWorker.Result.retry()) return@launch
                    // Waits 1 s, then 2 s. There is no wait after the third attempt.
                    if (retry < 2) delay(1_000L * (retry + 1))
                }
                // Every attempt asked for a retry: mark the stored index state as failed.
                val dao = AppDatabase.getInstance(app).similarityDao()
                // Nothing is written if there is no stored state.
                dao.currentState()?.let {
                    dao.updateState(it.copy(state = "FAILED", message = "内存不足，请稍后重试分析"))
                }
            })
            current?.cancel()
        }
    }
}
