/*
 * Shows the added-date filter group, feeding the current added range to FilterDatePills and
 * writing picked ranges back into the shared filter state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.NumericRange

/** 「加入手机日期」筛选分组 */
internal class MediaFilterAddedDateItem(
    private val filterState: MutableState<MediaFilter>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilterSection(title = "加入手机日期") {
            val added = filterState.value.added
            // Remembered per filterState; it reads filterState.value at call time, so the other
            // filter fields are kept as they are.
            val onAddedChange = remember(filterState) {
                { range: NumericRange -> filterState.value = filterState.value.copy(added = range) }
            }
            FilterDatePills(range = added, onRangeChange = onAddedChange)
        }
    }
}
