package com.jalnetra.photo.ui.album

/**
 * ContentType lambda for [androidx.compose.foundation.lazy.grid.LazyGridScope.items];
 * every item has the null content type.
 */
class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Always null, whether or not the item is null; an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
