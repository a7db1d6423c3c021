/*
 * Stores twenty-one values and implements a function of a nullable Composer and an Int. Each call
 * forwards the stored values, followed by both call arguments, to swipeStrategyLambda48. Its
 * fields match SwipeStrategyExternalLambda36 in name, type and order, and the two differ only in
 * their target. Here mediaItemKey takes two arguments and onDeleteFromGroup takes one, unlike the
 * same-named fields in the swipe wrappers.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composer
import com.jalnetra.photo.domain.OrganizeScope

// Composable restart lambda: forwards the captured arguments to swipeStrategyLambda48.
class SwipeStrategyExternalLambda48(
    val presentedSlots: List<*>,
    val videoSlotCurrentSlot: List<*>,
    val selectedIds: Set<*>,
    val mediaItemKey: Function2<*, *, *>,
    val slideModeLabel: Function0<*>,
    val play: Boolean,
    val displayFilePath: Set<*>,
    val displayCreatedAtMillis: Function1<*, *>,
    val displayImagePixels: Boolean,
    val displaySmallFileThresholdBytes: Boolean,
    val organizeScope: OrganizeScope,
    val recentDeleted: Map<*, *>,
    val onSelectToggle: Function2<*, *, *>,
    val onOpen: Function2<*, *, *>,
    val onDeleteFromGroup: Function1<*, *>,
    val currentCategoryIndex: Function0<*>,
    val onCategoryCompare: Function0<*>,
    val currentCategoryPostponed: Function0<*>,
    val change: Int,
    val grid: Int,
    val changedValue: Int
) : Function2<Composer?, Int, Any?> {
    /**
     * The stored Ints change, grid and changedValue stay as constructed, while the Composer and p2
     * come fresh with each call. All of them are placed last, in that order, when forwarding.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? = swipeStrategyLambda48(presentedSlots, videoSlotCurrentSlot, selectedIds, mediaItemKey, slideModeLabel, play, displayFilePath, displayCreatedAtMillis, displayImagePixels, displaySmallFileThresholdBytes, organizeScope, recentDeleted, onSelectToggle, onOpen, onDeleteFromGroup, currentCategoryIndex, onCategoryCompare, currentCategoryPostponed, change, grid, changedValue, p1, p2)
}
