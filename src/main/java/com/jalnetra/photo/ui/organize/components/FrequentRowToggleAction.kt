/*
 * A callable wrapper that, when invoked, passes the stored row's path to the frequent-toggle
 * callback.
 */
package com.jalnetra.photo.ui.organize.components

private class FrequentRowToggleAction(
    private val onToggleFrequent: (String) -> Unit,
    private val row: PickerTreeRow,
) : () -> Unit {
    override fun invoke() = onToggleFrequent(row.path)
}
