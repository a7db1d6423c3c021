/*
 * Holds one immutable snapshot of the big-video screen; byte totals are computed from videos on
 * every read, not stored.
 */
package com.jalnetra.photo.domain

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

/**
 * 大视频页状态：筛选 / 排序 / 选择 / 压缩任务 / 待删除视频。
 */
data class BigVideoUiState(
    /** 当前阈值以上的视频。*/
    val videos: List<MediaItem> = emptyList(),
    val thresholdMb: Int = 200,
    /** 压缩任务快照。*/
    val tasks: List<VideoCompressionTaskEntity> = emptyList(),
    /** 待删除视频的 Uri 集合。*/
    val pendingDeleteUris: Set<String> = emptySet(),
    /** 批量操作的已选 Uri 集合。*/
    val selectedUris: Set<String> = emptySet(),
    val sort: BigVideoSort = BigVideoSort.SIZE,
    val filter: BigVideoFilter = BigVideoFilter.ALL,
) {
    /**
     * Sums the sizes of all listed videos, ignoring filter and selection.
     */
    val totalBytes: Long get() = videos.sumOf { it.size }
    /**
     * Counts only listed videos whose Uri string appears in pendingDeleteUris.
     */
    val pendingDeleteBytes: Long
        get() = videos.filter { it.uri.toString() in pendingDeleteUris }.sumOf { it.size }
}
