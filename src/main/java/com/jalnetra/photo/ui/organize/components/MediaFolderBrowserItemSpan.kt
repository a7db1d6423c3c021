/*
 * Adapts a span function taking the scope, index and item into the (scope, index) form, supplying
 * the item as items[index].
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.jalnetra.photo.domain.MediaItem

// 文件夹浏览网格: 由索引和对应 item 计算 span。
private class MediaFolderBrowserItemSpan(
    private val span: (LazyGridItemSpanScope, Int, MediaItem) -> GridItemSpan,
    private val items: List<MediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be within items, otherwise the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
