/*
 * Produces the coroutine body that runs the quality check over the given media, then resets the
 * persisted "pending" and "forceRebuild" flags and the matching in-memory states. The reset
 * happens on success and on any non-cancellation failure. A failure also sets a user-facing
 * message. Cancellation is rethrown, so the flags stay as they were.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.quality.PhotoQualityCheck
import com.jalnetra.photo.domain.MediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * The suspend CoroutineScope lambda has the shape launch accepts. The check only starts when a
 * caller runs it.
 */
fun PhotoQualityTask(
    context: Context,
    media: List<MediaItem>,
    taskPreferences: SharedPreferences,
    forceRebuild: MutableState<Boolean>,
    requested: MutableState<Boolean>,
    failure: MutableState<String?>
): suspend CoroutineScope.() -> Unit = {
    try {
        // The forceRebuild mode is read once here, so toggling it mid-run does not change this
        // run.
        PhotoQualityCheck.run(context, media, isForceRebuild(forceRebuild))
        taskPreferences.edit().putBoolean("pending", false).putBoolean("forceRebuild", false).apply()
        setForceRebuild(forceRebuild, false)
        setRequested(requested, false)
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being treated as a failure.
        throw error
    } catch (error: Exception) {
        // Tells the user the check did not finish and that records already completed are kept.
        setFailure(failure, "检查暂时未完成，请稍后重试。已完成的检查记录会保留。")
        taskPreferences.edit().putBoolean("pending", false).putBoolean("forceRebuild", false).apply()
        setForceRebuild(forceRebuild, false)
        setRequested(requested, false)
    }
}
