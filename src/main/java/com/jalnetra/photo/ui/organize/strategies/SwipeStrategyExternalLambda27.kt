/*
 * Wraps twenty captured values in an object implementing a zero-argument function, so it can serve
 * as a () -> Any? callback. The values include a BoxScope, size, drag-offset and slide-height
 * holders, and two activity-result launchers. Calling it passes every stored value, in declaration
 * order, to swipeStrategyLambda27 and returns that result as is. Its last twelve fields have the
 * same names and order as the tail of SwipeStrategyExternalLambda28.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.CoroutineScope

// Holds the captured swipe state and forwards the call to swipeStrategyLambda27.
class SwipeStrategyExternalLambda27(
    val context: Context,
    val boxScope: BoxScope,
    val availableSize: MutableState<*>,
    val resultLauncher: ManagedActivityResultLauncher<*, *>,
    val dragOffset: MutableState<*>,
    val gestureControlMode: MutableState<*>,
    val scope: CoroutineScope,
    val slideHeight: MutableState<*>,
    val presentedSlots: List<*>,
    val trashRequestLauncher: ManagedActivityResultLauncher<*, *>,
    val pendingTrashAction: MutableState<*>,
    val videoMeta: MediaType,
    val onDeleteFromGroup: Function2<*, *, *>,
    val deleteEnabled: Boolean,
    val recentDeletedStack: SnapshotStateList<*>,
    val currentIndex: MutableState<*>,
    val displayedIndex: MutableState<*>,
    val prevIndex: MutableState<*>,
    val transitionProgress: MutableState<*>,
    val skipDirection: MutableState<*>
) : Function0<Any?> {
    /**
     * With no call arguments, all input comes from the constructor. The state holders and
     * launchers are passed as the same objects on every call, so repeated calls see whatever the
     * holders contain at that moment.
     */
    override fun invoke(): Any? = swipeStrategyLambda27(context, boxScope, availableSize, resultLauncher, dragOffset, gestureControlMode, scope, slideHeight, presentedSlots, trashRequestLauncher, pendingTrashAction, videoMeta, onDeleteFromGroup, deleteEnabled, recentDeletedStack, currentIndex, displayedIndex, prevIndex, transitionProgress, skipDirection)
}
