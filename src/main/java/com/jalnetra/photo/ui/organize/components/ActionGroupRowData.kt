package com.jalnetra.photo.ui.organize.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Row data for an action group entry. */
internal data class ActionGroupRowData(
    val icon: ImageVector,
    val title: String,
    val subtitle: String?,
    val onClick: () -> Unit,
    /** Optional expanded state; null when the row has none. */
    val expanded: Boolean? = null,
)
