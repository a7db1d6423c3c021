package com.jalnetra.photo.widget

/**
 * Counts shown by the widget. Every field defaults to zero when not given.
 */
data class OrganizeWidgetSnapshot(
    val screenshotTotal: Int = 0,
    val screenshotOrganized: Int = 0,
    val similarGroups: Int = 0,
    val bigVideos: Int = 0,
    val onThisDayItems: Int = 0,
    val randomPhotos: Int = 0,
    val randomVideos: Int = 0
)
