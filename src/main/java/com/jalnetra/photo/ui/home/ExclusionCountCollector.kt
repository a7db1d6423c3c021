/*
 * Maps each emitted list of similarity exclusion rows to an Int by reducing every row to a URI
 * pair and handing the pair list to SimilarityExclusionGroups.count.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityExclusionEntity
import com.jalnetra.photo.data.similarity.SimilarityExclusionGroups

import kotlinx.coroutines.flow.FlowCollector

class ExclusionCountCollector(private val collector: FlowCollector<Int>) : FlowCollector<List<SimilarityExclusionEntity>> {
    override suspend fun emit(value: List<SimilarityExclusionEntity>) {
            collector.emit(
                SimilarityExclusionGroups.count(
                    value.map { row ->
                        // Normalise each pair so the smaller URI comes first.
                        val ordered =
                            if (row.leftUri <= row.rightUri) {
                                // Rows stored as ("b","a") and ("a","b") both become ("a","b"), so
                                // count receives one orientation per pair; equal URIs keep their
                                // order under <=.
                                row.leftUri to row.rightUri
                            } else {
                                row.rightUri to row.leftUri
                            }
                        ordered.first to ordered.second
                    },
                ),
            )
    }
}
