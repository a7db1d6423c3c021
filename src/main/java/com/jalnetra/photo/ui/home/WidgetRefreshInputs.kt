/*
 * Packs the media, similar-group count, large-video threshold in MB and full-scan flag into a
 * WidgetRefreshInput, passed by position.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.domain.MediaItem

private fun buildWidgetRefreshInput(
    media: List<MediaItem>,
    selectedIds: Set<String>,
    similarGroupCount: Int,
    videoLargeThresholdMb: Int,
    hasCompletedFullScan: Boolean
): WidgetRefreshInput = WidgetRefreshInput(
    media,
    similarGroupCount,
    videoLargeThresholdMb,
    hasCompletedFullScan
)
