/*
 * Describes one accordion row: a folder, its nesting depth and whether it has children.
 */
package com.jalnetra.photo.ui.album

internal data class AccordionRow(
    val folder: ManagedFolder,
    val depth: Int,
    val hasChildren: Boolean,
)
