/*
 * The item index and pixel offset within its row that a grid scrolls to.
 */
package com.jalnetra.photo.ui.components

internal data class GridScrollTarget(
    val index: Int,
    val offset: Int,
)
