package com.jalnetra.photo.ui.organize.strategies

/** Stages of the gesture guide. */
private enum class GestureGuideStage {
    /**
     * Private to this file, so other files cannot reference these stages.
     */
    OVERVIEW,
    HORIZONTAL_PRACTICE,
    VERTICAL_PRACTICE,
}
