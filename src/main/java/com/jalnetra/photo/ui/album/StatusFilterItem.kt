/*
 * Renders the organizing-status section of the media filter: three status pills plus an
 * unrestricted option, bound to the shared MediaFilter state. selected and unlimited are read from
 * that state during composition, so each write to filter.value recomposes the section with updated
 * pills. Clearing and toggling both write a copy of the filter in which only statuses changes.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalnetra.photo.domain.FilterStatus
import com.jalnetra.photo.domain.MediaFilter

internal class StatusFilterItem(
        private val filter: MutableState<MediaFilter>,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope) {
                FilterSection("整理状态") {
                        val options = listOf(
                                FilterStatus.PENDING to "待整理",
                                FilterStatus.KEEP to "已保留",
                                FilterStatus.ALBUM to "已归纳"
                        )
                        val selected = filter.value.statuses
                        // Unlimited is derived, not stored: it is true exactly when no status is
                        // chosen, so deselecting the last one, e.g. going from {KEEP} to {},
                        // lights the unrestricted pill again.
                        val unlimited = filter.value.statuses.isEmpty()
                        val onClear = remember(filter) { { filter.value = filter.value.copy(statuses = emptySet()); } }
                        // Reads filter.value when the tap happens rather than the captured
                        // selected, so quick repeated taps toggle against the latest set.
                        // Keying remember on filter keeps the lambda stable.
                        val onToggle = remember(filter) { { value: FilterStatus ->
                                val next =
                                        if (filter.value.statuses.contains(
                                                        value
                                                )
                                        ) filter.value.statuses - value
                                        else filter.value.statuses + value
                                // Writing a new MediaFilter through filter.value is what notifies
                                // Compose; only statuses differs from the previous value.
                                filter.value = filter.value.copy(statuses = next)
                        } }
                        FilterPills(options, selected, unlimited, onClear, onToggle)
                }
        }
}
