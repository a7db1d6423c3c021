/*
 * Builds a suspend block that reports confirmed deletions to a callback as URI strings.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.State
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.CoroutineScope

/**
 * The callback comes from State at run time, not at build time.
 */
internal fun notifyBatchDeletedTwo(
    confirmed: List<MediaItem>,
    latestOnBatchDeleted: State<suspend (List<String>) -> Unit>,
): suspend CoroutineScope.() -> Unit = {
    latestOnBatchDeleted.value(confirmed.map { it.uri.toString() })
}
