/*
 * Scales a graphics layer uniformly by the animated cell fraction divided by the fixed target
 * fraction, pivoting at the top-left corner so the grid grows or shrinks toward that corner.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/** 按动画中的单元格比例相对目标比例缩放网格，以左上角为缩放原点。 */
internal class SizeAlbumCellScale(
    private val targetCellFraction: Float,
    private val animatedCellFraction: State<Float>,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Example: target 0.25 with animated value 0.2 gives 0.8, drawing cells at 80% of their
        // laid-out size.
        val scale = animatedCellFraction.value / targetCellFraction
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0f)
    }
}
