/*
 * Holds event-name constants; FIRST_SIMILAR's value equals its own name.
 */
package com.jalnetra.photo.domain

object AchievementEvents {
    const val FIRST_SIMILAR = "FIRST_SIMILAR"
}
