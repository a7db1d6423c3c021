/*
 * Turns a fractional scrollbar position into the grid item and pixel offset to scroll to, and
 * sizes the scrollbar thumb, from row geometry alone; all derived values are recomputed on each
 * read.
 */
package com.jalnetra.photo.ui.components

import kotlin.math.floor
import kotlin.math.roundToInt

internal data class GridScrollRange(
    val itemCount: Int,
    val columns: Int,
    val rowHeight: Float,
    val rowSpacing: Float,
    val viewportHeight: Float,
    val beforePadding: Float = 0f,
    val afterPadding: Float = 0f,
) {
    val rowStride: Float
        get() = rowHeight + rowSpacing

    /**
     * Ceiling division with columns floored at 1, so 10 items in 3 columns give 4 rows.
     */
    val rows: Long
        get() = (itemCount.coerceAtLeast(0).toLong() + columns.coerceAtLeast(1) - 1) /
            columns.coerceAtLeast(1)

    val contentHeight: Float
        get() = if (rows == 0L) {
            0f
        } else {
            beforePadding + afterPadding +
                rows * rowHeight + (rows - 1L) * rowSpacing
        }

    val maxScroll: Float
        get() = (contentHeight - viewportHeight).coerceAtLeast(0f)

    /**
     * Example: 4 rows of height 100 with spacing 10 and a 200 viewport give maxScroll 230;
     * fraction 0.5 is 115px, so row 1, index 3, offset 5.
     */
    fun target(fraction: Float): GridScrollTarget {
        if (itemCount <= 0 || rowStride <= 0f) return GridScrollTarget(0, 0)
        val scrollPx = fraction.coerceIn(0f, 1f) * maxScroll
        val rawRow = floor(scrollPx / rowStride).toLong()
        val row = rawRow.coerceIn(0L, (rows - 1L).coerceAtLeast(0L))
        val index = (row * columns.coerceAtLeast(1))
            .coerceAtMost((itemCount - 1).toLong())
            .toInt()
        val offset = (scrollPx - row * rowStride).roundToInt().coerceAtLeast(0)
        return GridScrollTarget(index, offset)
    }

    fun thumbHeight(
        trackHeight: Float,
        minimum: Float,
    ): Float {
        // With no content the thumb fills the track; otherwise it is the visible share of the
        // track, at least minimum unless that exceeds the track.
        if (contentHeight <= 0f) return trackHeight
        return (viewportHeight * trackHeight / contentHeight).coerceIn(
            minimum.coerceAtMost(trackHeight),
            trackHeight,
        )
    }
}
