/*
 * Calls the view model's scan with 250L for every emitted string list, whatever the list holds.
 */
package com.jalnetra.photo.ui.home

import kotlinx.coroutines.flow.FlowCollector

private class ScanTriggerCollector(
    private val viewModel: MediaViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel.scan(250L)
    }
}
