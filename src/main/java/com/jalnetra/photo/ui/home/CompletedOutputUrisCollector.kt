/*
 * Turns each emitted task list into the output URIs of tasks whose status is exactly COMPLETE.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import kotlinx.coroutines.flow.FlowCollector

internal class CompletedOutputUrisCollector(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<List<VideoCompressionTaskEntity>> {
    /**
     * Blank URIs are dropped, and sorting in string order makes the result independent of task
     * order; an empty list still emits an empty list.
     */
    override suspend fun emit(value: List<VideoCompressionTaskEntity>) {
        downstream.emit(value
            .filter { it.status == "COMPLETE" }
            .map { it.outputUri }
            .filter { it.isNotBlank() }
            .sorted())
    }
}
