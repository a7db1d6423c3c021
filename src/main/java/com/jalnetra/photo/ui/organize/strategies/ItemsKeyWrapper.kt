/*
 * Adapts an item-based key function to an index-based one over items.
 */
package com.jalnetra.photo.ui.organize.strategies

class ItemsKeyWrapper(val key: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
