/*
 * Builds a click handler that hands the row's path to onPick.
 */
package com.jalnetra.photo.ui.organize.components

internal fun pickerTreeRowPickAction(
    row: PickerTreeRow,
    onPick: (String?) -> Unit,
): () -> Unit = {
    onPick(row.path)
}
