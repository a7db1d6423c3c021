/*
 * String keys for the widget destination extra; HOME is the one key with no WidgetContent entry.
 */
package com.jalnetra.photo.widget

object WidgetDestination {
    const val EXTRA = "widget_destination"
    const val HOME = "home"
    const val SCREENSHOTS = "screenshots"
    const val SIMILAR = "similar"
    const val BIG_VIDEO = "big_video"
    const val ON_THIS_DAY = "on_this_day"
    const val RANDOM_PHOTO = "random_photo"
    const val RANDOM_VIDEO = "random_video"
}
