/*
 * The closed set of organize task kinds as singleton objects, each passing its display title to
 * the base constructor.
 */
package com.jalnetra.photo.domain

sealed class OrganizeTask(val title: String) {
    data object Swipe : OrganizeTask("整理")
    data object SimilarPhoto : OrganizeTask("相似照片")
    data object BigVideo : OrganizeTask("超大视频")

    /** 视频整理。 */
    data object VideoSwipe : OrganizeTask("视频整理")
}
