/*
 * Stores eighteen captured values, including the skip-gesture holders for steps, last bucket and
 * total offset, and implements a zero-argument function. Invoking it forwards them all, in
 * declaration order, to swipeStrategyLambda28 and returns the result unchanged. From
 * presentedSlots through skipDirection, the fields match SwipeStrategyExternalLambda27's tail in
 * name and order. The two wrappers differ only in what comes before that shared run.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.CoroutineScope

// Holds the captured skip-gesture state and forwards the call to swipeStrategyLambda28.
class SwipeStrategyExternalLambda28(
    val useSkipGestureMachine: MutableState<*>,
    val skipGestureSteps: MutableState<*>,
    val skipGestureLastBucket: MutableState<*>,
    val scope: CoroutineScope,
    val skipTotalOffset: MutableState<*>,
    val context: Context,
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
     * All input is fixed at construction, and each call passes the same holder objects. Changes
     * made to those holders between calls are therefore visible on the next call.
     */
    override fun invoke(): Any? = swipeStrategyLambda28(useSkipGestureMachine, skipGestureSteps, skipGestureLastBucket, scope, skipTotalOffset, context, presentedSlots, trashRequestLauncher, pendingTrashAction, videoMeta, onDeleteFromGroup, deleteEnabled, recentDeletedStack, currentIndex, displayedIndex, prevIndex, transitionProgress, skipDirection)
}
