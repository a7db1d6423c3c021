/*
 * Adapts a key function taking (index, item) to the index-only form, looking up items[index].
 */
package com.jalnetra.photo.ui.organize.components

import com.jalnetra.photo.domain.MediaItem

// 文件夹浏览网格: 由索引和对应 item 计算 key。
private class MediaFolderBrowserItemKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
