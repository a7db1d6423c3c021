package com.jalnetra.photo.ui.album

/**
 * Key lambda for [androidx.compose.foundation.lazy.grid.LazyGridScope.items]:
 * resolves the key of the item at the given index.
 */
class ItemsIndexedKeyLambda(
    private val key: ((index: Int, item: Any?) -> Any)?,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Needs a non-null key function; with null, the first call throws.
     */
    override fun invoke(index: Int): Any = key!!(index, items[index])
}
