package com.jalnetra.photo.ui.organize.strategies

/** Stages of the gesture guide. */
internal enum class GestureGuideStage {
    OVERVIEW,
    HORIZONTAL_PRACTICE,
    VERTICAL_PRACTICE,
}
