/*
 * Adapts a key function of index and item into one that takes only the index.
 */
package com.jalnetra.photo.ui.album

private class FolderRowKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
