/*
 * Places a popup menu beside one horizontal edge of its anchor, above it by preference, and keeps
 * it inside the window by a margin.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class PreviewMenuPositionProvider(
    private val gap: Int,
    private val margin: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(0)
        // When the popup is too large for the margins, maxX is zero and minX drops to it, so
        // coerceIn never gets an inverted range.
        val minX = margin.coerceAtMost(maxX)
        // Left-to-right aligns right edges, otherwise left edges; window 1000, popup 300, margin
        // 16, anchor right 500 gives x 200.
        val x = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }.coerceIn(minX, maxX)

        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(0)
        val minY = margin.coerceAtMost(maxY)
        val topY = anchorBounds.top - gap - popupContentSize.height
        val bottomY = anchorBounds.bottom + gap
        // Place above the anchor unless it doesn't fit there and does fit below.
        val y = if (topY >= minY || bottomY > maxY) topY else bottomY
        // If neither side fits, the clamp can pull the popup over the anchor.
        return IntOffset(
            x = x,
            y = y.coerceIn(minY, maxY),
        )
    }
}
