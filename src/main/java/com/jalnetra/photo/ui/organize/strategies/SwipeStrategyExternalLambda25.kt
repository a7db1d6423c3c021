/*
 * Bundles twenty-one captured values into an object implementing the function type (String,
 * List<*>) -> Any?, so it can be passed wherever such a two-argument callback is expected. Each
 * call hands the stored values, followed by the String and the list it received, to
 * swipeStrategyLambda25 and returns that call's result unchanged. The MutableState and
 * SnapshotStateList fields are references, so every call passes the same holders and not copies of
 * what they held at construction.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.CoroutineScope

// Holds the captured swipe state and forwards the (String, List) call to swipeStrategyLambda25.
class SwipeStrategyExternalLambda25(
    val scope: CoroutineScope,
    val context: Context,
    val recentDeleted: MutableState<*>,
    val onDeleteFromGroup: Function2<*, *, *>,
    val deleteEnabled: Boolean,
    val recentDeletedStack: SnapshotStateList<*>,
    val currentIndex: MutableState<*>,
    val displayedIndex: MutableState<*>,
    val prevIndex: MutableState<*>,
    val transitionProgress: MutableState<*>,
    val skipDirection: MutableState<*>,
    val skipMorph: MutableState<*>,
    val mediaItemKey: Function1<*, *>,
    val onCategoryPostpone: Function0<*>,
    val videoMeta: MediaType,
    val presentedSlots: List<*>,
    val videoSlot: MutableState<*>,
    val videoMediaItem: MutableState<*>,
    val lastVideoTransitionToken: MutableState<*>,
    val trashRequestLauncher: ManagedActivityResultLauncher<*, *>,
    val pendingTrashAction: MutableState<*>,
) : (String, List<*>) -> Any? {
    /**
     * The fields go first, in declaration order, and the two call arguments go last. Nothing is
     * cached between calls, so each invocation reads the fields afresh. The Any? return says
     * nothing about what swipeStrategyLambda25 yields.
     */
    override fun invoke(p1: String, p2: List<*>): Any? = swipeStrategyLambda25(scope, context, recentDeleted, onDeleteFromGroup, deleteEnabled, recentDeletedStack, currentIndex, displayedIndex, prevIndex, transitionProgress, skipDirection, skipMorph, mediaItemKey, onCategoryPostpone, videoMeta, presentedSlots, videoSlot, videoMediaItem, lastVideoTransitionToken, trashRequestLauncher, pendingTrashAction, p1, p2)
}
