package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span lambda for [androidx.compose.foundation.lazy.grid.LazyGridScope.items]:
 * resolves the span of the item at the given index.
 */
class ItemsIndexedSpanLambda(
    private val span: ((scope: LazyGridItemSpanScope, index: Int, item: Any?) -> GridItemSpan)?,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Needs a non-null span function. The grid's scope and the index are passed through, along
     * with the item at that index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span!!(scope, index, items[index])
}
