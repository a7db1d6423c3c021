/*
 * Enumerates the four screen directions a swipe can take.
 */
package com.jalnetra.photo.ui.organize.strategies

enum class SwipeDirection { LEFT, RIGHT, UP, DOWN }
