package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/**
 * 按动画中的单元比例与目标比例之比缩放照片单元，以左上角为原点。
 * Scales a photo cell by the animated cell fraction relative to the target fraction, anchored at the top-left corner.
 */
private class PhotoOverviewCellScale(
    private val targetCellFraction: Float,
    private val animatedCellFraction: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        // Equals 1 at the target, e.g. 0.2 animating toward 0.25 gives 0.8; targetCellFraction
        // must be nonzero.
        val scale = animatedCellFraction.value / targetCellFraction
        layer.scaleX = scale
        layer.scaleY = scale
        // Top-left pivot keeps the cell attached to its slot's origin while it scales.
        layer.transformOrigin = TransformOrigin(pivotFractionX = 0f, pivotFractionY = 0f)
    }
}
