/*
 * Sends two best-effort reports to the backend through PhotoApi. recordActive logs a failed
 * activation call and carries on. reportSimilarityGroups first reads the stored onboarding version
 * and stops when it is below 2. Otherwise it submits the group count and logs a structured event
 * marked success or failure. Neither method rethrows errors from the remote calls.
 */
package com.jalnetra.photo.data.remote

import android.content.Context

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.SettingsStore

import kotlinx.coroutines.flow.first

object DeviceRegistrationManager {
    suspend fun recordActive(context: Context) {
        runCatching {
            PhotoApi.active(context)
        }.onFailure { e ->
            AppLogger.log("DeviceActive", "设备激活失败: ${e.message}")
        }
    }

    suspend fun reportSimilarityGroups(context: Context, similarityGroups: Int) {
        // first() suspends until the settings flow emits once and then takes that single value.
        val onboardingVersion = SettingsStore(context).onboardingVersion.first()
        // 引导流程版本低于 2 时不上报
        if (onboardingVersion < 2) return

        runCatching {
            PhotoApi.submitSimilarityGroups(context, similarityGroups)
        }.onSuccess {
            AppLogger.event(
                tag = "Similarity",
                action = "group_count_report",
                result = "success",
                details = mapOf("similarityGroups" to similarityGroups),
            )
        }.onFailure { error ->
            AppLogger.event(
                tag = "Similarity",
                action = "group_count_report",
                result = "failure",
                details = mapOf(
                    "similarityGroups" to similarityGroups,
                    "error" to error.javaClass.simpleName,
                    "message" to error.message,
                ),
            )
        }
    }
}
