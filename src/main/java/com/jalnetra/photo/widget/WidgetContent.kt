/*
 * Lists the content kinds a widget can show, each pairing its persisted id and a display label
 * with the WidgetDestination key for that content.
 */
package com.jalnetra.photo.widget

enum class WidgetContent(
    val storageId: String,
    val label: String,
    val destination: String
) {
    SCREENSHOTS("screenshots", "截图整理", WidgetDestination.SCREENSHOTS),
    SIMILAR("similar", "相似照片", WidgetDestination.SIMILAR),
    BIG_VIDEO("big_video", "超大视频", WidgetDestination.BIG_VIDEO),
    ON_THIS_DAY("on_this_day", "那年今日", WidgetDestination.ON_THIS_DAY),
    RANDOM_PHOTO("random_photo", "随机整理图片", WidgetDestination.RANDOM_PHOTO),
    RANDOM_VIDEO("random_video", "随机整理视频", WidgetDestination.RANDOM_VIDEO);

    companion object {
        /**
         * Exact match only. An unknown id returns null, which lets readConfig drop it.
         */
        fun fromStorage(value: String): WidgetContent? = entries.firstOrNull { it.storageId == value }
    }
}
