/*
 * Re-emits each string list as a Set: duplicates drop, first-occurrence order is kept, and an
 * empty list gives an empty set.
 */
package com.jalnetra.photo.ui.home

import kotlinx.coroutines.flow.FlowCollector

class StringSetCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(
        value: List<String>,
    ) {
            collector.emit(value.toSet())
    }
}
