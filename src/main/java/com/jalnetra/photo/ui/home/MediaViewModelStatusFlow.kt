/*
 * Maps each emitted list of organize records to a lookup from media URI to organize status, and
 * emits one map per upstream list.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.OrganizeStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaViewModelStatusFlow(
    private val upstream: Flow<List<OrganizeRecordEntity>>,
    private val viewModel: MediaViewModel
) : Flow<Map<String, OrganizeStatus>> {
    override suspend fun collect(collector: FlowCollector<Map<String, OrganizeStatus>>) {
        // A status text that is not an exact enum name drops that record instead of failing the
        // flow; if two records share a URI, toMap keeps the later one.
        upstream.collect { entities ->
            collector.emit(
                entities.mapNotNull { entity ->
                    runCatching { OrganizeStatus.valueOf(entity.status) }
                        .getOrNull()
                        ?.let { status -> entity.mediaUri to status }
                }.toMap()
            )
        }
    }
}
