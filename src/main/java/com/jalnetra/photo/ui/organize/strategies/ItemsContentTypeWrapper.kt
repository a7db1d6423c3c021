/*
 * Adapts an item-based content type function to an index-based one over items.
 */
package com.jalnetra.photo.ui.organize.strategies

class ItemsContentTypeWrapper(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
