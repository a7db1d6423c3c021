/*
 * Wraps a flow of compression task lists so that each upstream list reaches the collector as the
 * sorted URIs of completed outputs.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CompletedOutputUriFlow(
    private val source: Flow<List<VideoCompressionTaskEntity>>
) : Flow<List<String>> {
    /**
     * Every collect call collects the source again through a new collector.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(CompletedOutputUrisCollector(collector))
    }
}
