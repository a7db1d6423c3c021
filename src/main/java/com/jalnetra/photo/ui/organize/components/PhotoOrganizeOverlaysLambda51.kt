/*
 * Captures twenty-three arguments for photoOrganizeOverlaysContent51 and replays them, in
 * declaration order, every time it is invoked with a Composer and an Int. Several neighbours share
 * a type, such as seven Booleans and two two-argument callbacks, so reordering fields or arguments
 * still compiles but silently feeds values into the wrong parameters.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer

// Forwards the captured arguments to the overlay content when invoked with a composer.
class PhotoOrganizeOverlaysLambda51(
    val firstItems: List<*>,
    val secondItems: List<*>,
    val entries: Map<*, *>,
    val firstText: String,
    val number: Int,
    val firstFlag: Boolean,
    val thirdItems: List<*>,
    val secondText: String,
    val thirdText: String,
    val fourthText: String,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val firstAction: () -> Unit,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val firstCallback: (Any?, Any?) -> Unit,
    val secondCallback: (Any?, Any?) -> Unit,
    val seventhFlag: Boolean,
    val secondAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Nothing is copied or checked here: the stored lists, map and callbacks are passed by
     * reference, and a non-Composer p1 or non-Int p2 fails with ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        return photoOrganizeOverlaysContent51(
            this.firstItems,
            this.secondItems,
            this.entries,
            this.firstText,
            this.number,
            this.firstFlag,
            this.thirdItems,
            this.secondText,
            this.thirdText,
            this.fourthText,
            this.secondFlag,
            this.thirdFlag,
            this.fourthFlag,
            this.firstAction,
            this.fifthFlag,
            this.sixthFlag,
            this.firstCallback,
            this.secondCallback,
            this.seventhFlag,
            this.secondAction,
            this.changed,
            this.changed1,
            this.defaults,
            p1 as Composer,
            p2 as Int
        )
    }
}
