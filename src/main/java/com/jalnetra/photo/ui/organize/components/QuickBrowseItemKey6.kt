/*
 * Maps a lazy-list index to the key computed from that path string.
 */
package com.jalnetra.photo.ui.organize.components

private class QuickBrowseItemKey6(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
