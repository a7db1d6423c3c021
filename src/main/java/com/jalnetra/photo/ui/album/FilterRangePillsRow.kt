/*
 * Draws a flow-row of pills for one numeric filter: a pill that clears the range, then one pill
 * per preset that sets only a lower bound. Taps never change value directly; each one hands a
 * fresh NumericRange to change, so the caller owns and stores the state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalnetra.photo.domain.NumericRange

/**
 * "不限"胶囊 + 一组阈值预设胶囊：数值筛选是"至少"语义，各预设 = ≥某阈值。
 * scale 为预设值到筛选值的换算因子。
 */
internal class FilterRangePillsRow(
        private val value: NumericRange,
        private val change: (NumericRange) -> Unit,
        private val presets: List<Long>,
        private val unit: String,
        private val scale: Long,
) {
        @Composable
        operator fun invoke(scope: FlowRowScope) {
                val onAny = remember(change) { { change(NumericRange()) } }
                FilterPill("不限", !value.active, onAny)
                for (v in presets) {
                        val label = "≥$v$unit"
                        // A preset shows as selected only for an exact lower bound with no upper
                        // bound; e.g. preset 5 with scale 1024 matches min 5120, while any range
                        // with a max selects no preset.
                        val selected = value.min == v * scale && value.max == null
                        val onPreset = remember(change, v, scale) { { change(NumericRange(min = v * scale)) } }
                        FilterPill(label, selected, onPreset)
                }
        }
}
