/*
 * Chooses which theme colour the dialog components tint with: the accent, the danger colour, or a
 * neutral one.
 */
package com.jalnetra.photo.ui.components

enum class AppDialogTone {
    PRIMARY,
    DANGER,
    NEUTRAL
}
