/*
 * Builds a click handler that adds the row's folder path key to the expanded set if absent,
 * removes it if present, and reports the new set.
 */
package com.jalnetra.photo.ui.organize.components

import com.jalnetra.photo.data.folderPathKey

internal fun pickerTreeRowExpandToggle(
    row: PickerTreeRow,
    expandedKeys: Set<String>,
    onExpandChange: (Set<String>) -> Unit,
): () -> Unit = {
    val key = folderPathKey(row.path)
    onExpandChange(
        if (key in expandedKeys) expandedKeys - key else expandedKeys + key,
    )
}
