/*
 * Pairs a swipe direction with the text label shown for it.
 */
package com.jalnetra.photo.ui.components

data class GestureHint(
    val direction: GestureDirection,
    val label: String,
)
