/*
 * Queues and runs a background job that uploads one user's pending achievement sessions and, when
 * asked, also pulls remote history. The enqueue method stores the user id and pull flag as input
 * data, requires a network connection, and appends the request to one named chain. When the job
 * runs, it reads those values back, checks them against the loaded login session, calls the
 * repository, logs the outcome and picks success, retry or failure. The cancel method drops that
 * whole chain.
 */
package com.jalnetra.photo.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.ApiException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * 成就会话同步任务；[KEY_PULL] 决定是否同时拉取云端历史。
 */
class AchievementSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // 会话尚未加载时先初始化本地会话。
        if (AuthSessionStore.session.value == null) {
            AuthSessionStore.initialize(applicationContext)
        }
        // If there is still no session after initializing, the job ends as success, so nothing is
        // retried.
        val session = AuthSessionStore.session.value ?: return Result.success()
        val requestedUserId = inputData.getString(KEY_USER_ID)
        // 任务对应的用户与当前登录用户不一致时直接结束。
        if (requestedUserId == null || requestedUserId != session.user.userId) return Result.success()
        val startedAt = System.currentTimeMillis()
        return try {
            AchievementRepository(applicationContext)
                .syncPendingSessions(requestedUserId, inputData.getBoolean(KEY_PULL, false))
            AppLogger.event(
                "Achievement", "session_sync", "success",
                metadata = mapOf("durationMs" to System.currentTimeMillis() - startedAt, "attempt" to runAttemptCount),
            )
            Result.success()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Only an ApiException carries a code; any other exception leaves it null, so it can
            // never match the auth stop set.
            val code = (exception as? ApiException)?.code
            AppLogger.event(
                "Achievement", "session_sync", "failure",
                metadata = mapOf(
                    "attempt" to runAttemptCount,
                    "error" to exception::class.java.simpleName,
                    "code" to code,
                    "message" to exception.message,
                ),
            )
            when {
                // 认证错误不再重试。
                code in AUTH_STOP_CODES -> Result.success()
                // runAttemptCount starts at 0, so runs counted 0 to 4 retry and the sixth run, at
                // count 5, gives up with failure.
                runAttemptCount >= MAX_ATTEMPTS -> Result.failure()
                else -> Result.retry()
            }
        }
    }

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PULL = "pull_history"
        private const val MAX_ATTEMPTS = 5
        private const val UNIQUE_WORK = "achievement-session-sync"
        private val AUTH_STOP_CODES = setOf("AUTH_REQUIRED", "AUTH_EXPIRED", "AUTH_USER_DISABLED")

        fun enqueue(context: Context, userId: String, pullRemote: Boolean, reason: String) {
            AppLogger.event("Achievement", "sync_enqueue", "success", metadata = mapOf("reason" to reason, "pull" to pullRemote))
            val request = OneTimeWorkRequestBuilder<AchievementSyncWorker>()
                .setInputData(workDataOf(KEY_USER_ID to userId, KEY_PULL to pullRemote))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // 追加到同名任务链之后；之前的任务失败或取消时则替换。
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request,
            )
        }

        /**
         * This cancels every queued or running request in the chain, whichever user it was
         * enqueued for.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
        }
    }
}
