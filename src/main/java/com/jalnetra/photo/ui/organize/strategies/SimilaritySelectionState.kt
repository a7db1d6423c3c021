/*
 * Edits the caller's list in place; toggle and add never insert a URI already present, so order
 * follows first addition.
 */
package com.jalnetra.photo.ui.organize.strategies

/** 相似组内已选 URI 的可变列表，按加入顺序保存。 */
internal class SimilaritySelectionState(private val uris: MutableList<String>) {
    val selectedUris: Set<String> get() = uris.toSet()
    val count: Int get() = uris.size
    fun toggle(uri: String) { if (uri in uris) uris.remove(uri) else uris.add(uri) }
    fun add(uri: String) { if (uri !in uris) uris.add(uri) }
    fun clear() { uris.clear() }
}
