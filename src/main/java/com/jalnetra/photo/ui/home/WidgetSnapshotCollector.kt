/*
 * Writes a widget snapshot of media, similar count and video threshold for each input. Inputs that
 * arrive before a scan has completed are ignored.
 */
package com.jalnetra.photo.ui.home

import kotlinx.coroutines.flow.FlowCollector

private class WidgetSnapshotCollector(
    private val viewModel: MediaViewModel
) : FlowCollector<WidgetRefreshInput> {
    override suspend fun emit(value: WidgetRefreshInput) {
        if (value.scanCompleted) {
            viewModel.writeWidgetSnapshot(
                value.media,
                value.similarCount,
                value.videoThresholdMb
            )
        }
    }
}
