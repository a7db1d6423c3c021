/*
 * Uploads the collected logs through LogReporter and updates two Compose states that drive a crash
 * dialog and its progress indicator.
 */
package com.jalnetra.photo

import android.content.Context
import androidx.compose.runtime.MutableState

/** 上报日志 → 成功则清空日志并关闭对话框；失败则保留日志，仅结束转圈。 */
internal suspend fun reportCrash(
    context: Context,
    reporting: MutableState<Boolean>,
    showCrashDialog: MutableState<Boolean>,
) {
    val result = LogReporter.report(context)
    // This runs only after report returns, so the indicator stays on for the whole upload.
    reporting.value = false
    if (result.success) {
        LogReporter.clearAll()
        showCrashDialog.value = false
    }
}
