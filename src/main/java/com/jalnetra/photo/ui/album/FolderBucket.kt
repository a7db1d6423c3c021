/*
 * Mutable per-directory accumulator that gathers media items into three lists while folders are
 * being grouped.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

/** 目录聚合中间结构（同目录 → 直属/子目录照片集合）。 */
private class FolderBucket {
    var path: String = ""
    val direct: ArrayList<MediaItem> = ArrayList(1)
    val nested: ArrayList<MediaItem> = ArrayList(1)
    /**
     * Starts with capacity 0 and grows only when filled.
     */
    val otherNested: ArrayList<MediaItem> = ArrayList(0)
}
