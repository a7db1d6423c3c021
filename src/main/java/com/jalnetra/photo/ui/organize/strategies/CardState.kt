/*
 * Holds a card's index, drag offsets and last swipe direction, with dragY defaulting to zero.
 */
package com.jalnetra.photo.ui.organize.strategies

data class CardState(
    val index: Int,
    val dragX: Float,
    val dragY: Float = 0f,
    val lastDirection: SwipeDirection? = null
)
