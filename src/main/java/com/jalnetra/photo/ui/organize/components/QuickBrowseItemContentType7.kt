/*
 * Maps a lazy-list index to the content type of that path string.
 */
package com.jalnetra.photo.ui.organize.components

private class QuickBrowseItemContentType7(
    private val contentType: (String?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
