/*
 * Renders the frame-shape section of the media filter as pills plus an unrestricted option,
 * reading and writing the shared MediaFilter state. Each tap replaces filter.value with a copy in
 * which only shapes changes, so the other filter fields keep their values. An empty shapes set
 * means no restriction, which is why clearing sets it to empty rather than to all three shapes.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalnetra.photo.domain.FrameShape
import com.jalnetra.photo.domain.MediaFilter

internal class ShapeFilterItem(
        private val filter: MutableState<MediaFilter>,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope) {
                FilterSection("画面方向") {
                        val options = listOf(
                                FrameShape.LANDSCAPE to "横图",
                                FrameShape.PORTRAIT to "竖图",
                                FrameShape.SQUARE to "正方形"
                        )
                        val selected = filter.value.shapes
                        val unlimited = filter.value.shapes.isEmpty()
                        val onClear = remember(filter) { { filter.value = filter.value.copy(shapes = emptySet()); } }
                        // With shapes {LANDSCAPE}, tapping PORTRAIT gives {LANDSCAPE, PORTRAIT},
                        // and tapping LANDSCAPE gives the empty set, which then reads as
                        // unrestricted.
                        val onToggle = remember(filter) { { value: FrameShape ->
                                val next =
                                        if (filter.value.shapes.contains(value))
                                                filter.value.shapes - value
                                        else filter.value.shapes + value
                                filter.value = filter.value.copy(shapes = next)
                        } }
                        FilterPills(options, selected, unlimited, onClear, onToggle)
                }
        }
}
