/*
 * Waits the platform long-press timeout and, unless a drag has begun, cancels any pending delayed
 * click, marks the press as long and fires the long-click callback.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun awaitLongPress(
    gestureScope: AwaitPointerEventScope,
    isDragging: Ref.BooleanRef,
    pendingClick: Ref.ObjectRef<Job?>,
    longPressed: Ref.BooleanRef,
    onLongClick: () -> Unit,
) {
    delay(gestureScope.viewConfiguration.longPressTimeoutMillis)
    if (!isDragging.element) {
        pendingClick.element?.cancel()
        pendingClick.element = null
        longPressed.element = true
        onLongClick()
    }
}
