/*
 * The four swipe directions a gesture can take, with no diagonals.
 */
package com.jalnetra.photo.ui.components

enum class GestureDirection { LEFT, RIGHT, UP, DOWN }
