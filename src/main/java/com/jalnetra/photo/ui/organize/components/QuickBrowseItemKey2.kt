/*
 * Maps a lazy-list index to the key of that tree row.
 */
package com.jalnetra.photo.ui.organize.components

private class QuickBrowseItemKey2(
    private val key: (PickerTreeRow) -> Any,
    private val items: List<PickerTreeRow>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
