/*
 * Places a Compose popup so its right edge matches the anchor's right edge, below the anchor if it
 * fits, otherwise above.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * 目录菜单的定位：与锚点右侧对齐，优先显示在锚点下方，放不下时显示在上方。
 */
internal class FolderMenuPositionProvider(
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // When the popup is wider than the window, maxX becomes 0, so the coerceIn range stays
        // valid.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val alignedX = (anchorBounds.right - popupContentSize.width).coerceIn(0, maxX)

        val belowY = anchorBounds.bottom + gapPx
        val aboveY = anchorBounds.top - popupContentSize.height - gapPx
        // Example: window 800 tall, anchor top 600 and bottom 700, gap 8, popup 200 tall:
        // 708+200=908>800, so y=600-200-8=392.
        val y = if (belowY + popupContentSize.height <= windowSize.height) {
            belowY
        } else {
            aboveY.coerceAtLeast(0)
        }

        return IntOffset(alignedX, y)
    }
}
