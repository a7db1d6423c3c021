/*
 * Picks the pixel rectangles that photos are compared on: a central band for tall images and the
 * middle third cell for all others. A separate fixed-fraction area is used for subject hashing.
 */
package com.jalnetra.photo.data.similarity

import kotlin.math.max

internal object CompareRegionPolicy {
    // 高宽比达到此阈值视为「长图」，走纵向 ROI；否则视为常规照片，走居中 ROI。
    const val TALL_ASPECT = 1.9

    fun isTallContent(width: Int, height: Int): Boolean {
        // Width is clamped to 1 so the division never divides by zero. A 1000 x 1900 image gives
        // 1.9 and counts as tall.
        return height.toDouble() / max(1, width) >= TALL_ASPECT
    }

    fun compareRoi(
        contentX: Int,
        contentY: Int,
        contentWidth: Int,
        contentHeight: Int,
    ): CompareRoi {
        val safeWidth = max(1, contentWidth)
        val safeHeight = max(1, contentHeight)
        // For 600 x 1800 content at the origin, the tall branch gives x 100, y 180, width 400 and
        // height 648.
        return if (isTallContent(safeWidth, safeHeight)) {
            // 长图：纵向取 10%-46%，横向取居中 2/3。
            CompareRoi(
                x = contentX + safeWidth / 6,
                y = contentY + (safeHeight * 0.10).toInt(),
                width = max(1, safeWidth * 2 / 3),
                height = max(1, (safeHeight * 0.36).toInt()),
            )
        } else {
            // 常规照片：取居中 1/3 区域。
            val cellSize = safeWidth / 3
            // For 900 x 600 content, this gives a 300 x 200 cell at (300, 200).
            val cellHeight = safeHeight / 3
            CompareRoi(
                x = contentX + cellSize,
                y = contentY + cellHeight,
                width = max(1, cellSize),
                height = max(1, cellHeight),
            )
        }
    }

    fun subjectHashRoi(width: Int, height: Int): CompareRoi {
        val safeWidth = max(1, width)
        val safeHeight = max(1, height)
        // Unlike compareRoi, this ignores any content offset. A 1000 x 1000 image gives (180, 280,
        // 580, 440).
        return CompareRoi(
            x = (safeWidth * 0.18).toInt(),
            y = (safeHeight * 0.28).toInt(),
            width = max(1, (safeWidth * 0.58).toInt()),
            height = max(1, (safeHeight * 0.44).toInt()),
        )
    }
}
