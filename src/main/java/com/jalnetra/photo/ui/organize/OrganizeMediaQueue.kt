/*
 * Keeps an organize queue in step with the media library. Entries whose URI is no longer live are
 * dropped in their original order. The position then moves to the anchor's new index or, if the
 * anchor is gone, keeps its value capped at the new size.
 */
package com.jalnetra.photo.ui.organize

import android.net.Uri
import com.jalnetra.photo.domain.MediaItem

/** 剔除队列中已不在媒体库里（被删/已处理）的 uri，保持原顺序。 */
fun pruneOrganizeQueueUris(queueUris: List<String>, liveUris: Set<String>): List<String> =
    queueUris.filter { it in liveUris }

/** 剔除队列中已不在媒体库里的项，保持原顺序。 */
fun pruneOrganizeQueue(queue: List<MediaItem>, liveUris: Set<String>): List<MediaItem> {
    // Live URIs are collected into a set, so each queue item's membership check is a hash lookup.
    val live = pruneOrganizeQueueUris(queue.map { it.uri.toString() }, liveUris).toSet()
    return queue.filter { it.uri.toString() in live }
}

/**
 * 队列被裁剪后重新定位：优先跟随 [anchorUri] 留在原图；原图已删除则留在删除点（越界钳到末尾）。
 */
fun remapOrganizeIndexForUris(
    queueUris: List<String>,
    previousIndex: Int,
    anchorUri: String?,
): Int {
    if (queueUris.isEmpty()) return 0
    if (anchorUri != null) {
        val found = queueUris.indexOf(anchorUri)
        if (found >= 0) return found
    }
    // 锚点已删除：index 不变（现在指向原下一张），不超过新末尾
    return previousIndex.coerceAtMost(queueUris.size)
}

/** [remapOrganizeIndexForUris] 的 URI 包装。 */
fun remapOrganizeIndex(
    queue: List<MediaItem>,
    previousIndex: Int,
    anchorUri: Uri?,
): Int =
    remapOrganizeIndexForUris(queue.map { it.uri.toString() }, previousIndex, anchorUri?.toString())
