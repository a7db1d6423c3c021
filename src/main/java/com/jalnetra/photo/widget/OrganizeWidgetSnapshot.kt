/*
 * Holds the seven counts the widget renders, each defaulting to zero, plus a companion invoke that
 * builds one from positional arguments.
 */
package com.jalnetra.photo.widget

data class OrganizeWidgetSnapshot(
    val screenshotTotal: Int = 0,
    val screenshotOrganized: Int = 0,
    val similarGroups: Int = 0,
    val bigVideos: Int = 0,
    val onThisDayItems: Int = 0,
    val randomPhotos: Int = 0,
    val randomVideos: Int = 0
) {
    /**
     * Arguments map by position, so cleanable fills screenshotTotal, pendingDelete fills
     * randomPhotos and pendingVideos fills randomVideos.
     */
    companion object {
        /** MediaViewModel names the same seven counts in this order. */
        operator fun invoke(
            cleanable: Int,
            organized: Int,
            similar: Int,
            largeVideos: Int,
            onThisDay: Int,
            pendingDelete: Int,
            pendingVideos: Int
        ) = OrganizeWidgetSnapshot(cleanable, organized, similar, largeVideos, onThisDay, pendingDelete, pendingVideos)
    }
}
