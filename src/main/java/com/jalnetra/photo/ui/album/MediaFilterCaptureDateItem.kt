/*
 * Shows the capture-date filter group with its hint, passing the current captured range to
 * FilterDatePills and storing picked ranges in the shared filter state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.NumericRange

/** 「拍摄日期」筛选分组 */
internal class MediaFilterCaptureDateItem(
    private val filterState: MutableState<MediaFilter>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilterSection(
            title = "拍摄日期",
            hint = "没有拍摄日期时，用加入手机的日期",
        ) {
            val captured = filterState.value.captured
            // Only the captured field changes; copy keeps every other filter field as read when
            // the lambda runs.
            val onCapturedChange = remember(filterState) {
                { range: NumericRange -> filterState.value = filterState.value.copy(captured = range) }
            }
            FilterDatePills(range = captured, onRangeChange = onCapturedChange)
        }
    }
}
