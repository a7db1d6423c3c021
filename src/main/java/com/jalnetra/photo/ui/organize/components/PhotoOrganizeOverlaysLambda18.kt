/*
 * Holds the arguments of one overlay content call and replays them unchanged each time it is
 * invoked. The call supplies only the two invoke arguments, and photoOrganizeOverlaysContent18
 * receives all sixteen stored values in declaration order.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer
import com.jalnetra.photo.domain.OrganizeCompletionUiState

// Forwards the captured arguments to the overlay content when invoked with a composer.
class PhotoOrganizeOverlaysLambda18(
    val text: String,
    val items: List<*>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val completionState: OrganizeCompletionUiState,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val entries: Map<*, *>,
    val pairCallback: (Any?, Any?) -> Unit,
    val firstCallback: (Any?) -> Unit,
    val secondCallback: (Any?) -> Unit,
    val fourthAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, or the casts throw ClassCastException; changed,
     * changed1 and defaults are passed as captured, never recomputed per call.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        return photoOrganizeOverlaysContent18(
            this.text,
            this.items,
            this.firstFlag,
            this.secondFlag,
            this.completionState,
            this.firstAction,
            this.secondAction,
            this.thirdAction,
            this.entries,
            this.pairCallback,
            this.firstCallback,
            this.secondCallback,
            this.fourthAction,
            this.changed,
            this.changed1,
            this.defaults,
            p1 as Composer,
            p2 as Int
        )
    }
}
