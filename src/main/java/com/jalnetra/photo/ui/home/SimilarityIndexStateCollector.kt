/*
 * Converts each nullable stored index-state row into a SimilarityIndexState and forwards it. A
 * null row yields the default SimilarityIndexState(); otherwise the fields are copied across and
 * the status string is parsed into the enum.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityIndexStateEntity
import com.jalnetra.photo.domain.SimilarityIndexState

import kotlinx.coroutines.flow.FlowCollector

class SimilarityIndexStateCollector(
    private val collector: FlowCollector<SimilarityIndexState>,
    private val model: MediaViewModel,
) : FlowCollector<SimilarityIndexStateEntity?> {
    override suspend fun emit(
        value: SimilarityIndexStateEntity?,
    ) {
            collector.emit(
                value?.let {
                    // Enum valueOf needs an exact, case-sensitive constant name and throws
                    // otherwise; runCatching turns that throw into the IDLE fallback.
                    SimilarityIndexState(
                        // Unknown stored status names fall back to IDLE.
                        status = runCatching { SimilarityIndexState.Status.valueOf(it.status) }
                            .getOrDefault(SimilarityIndexState.Status.IDLE),
                        processed = it.processed,
                        total = it.total,
                        lastCompletedAt = it.lastCompletedAt,
                        message = it.message,
                    )
                } ?: SimilarityIndexState(),
            )
    }
}
