/*
 * Maps a lazy-list index to the content type of that tree row.
 */
package com.jalnetra.photo.ui.organize.components

private class QuickBrowseItemContentType3(
    private val contentType: (PickerTreeRow) -> Any?,
    private val items: List<PickerTreeRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
