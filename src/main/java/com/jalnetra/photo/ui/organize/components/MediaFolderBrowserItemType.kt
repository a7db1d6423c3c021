package com.jalnetra.photo.ui.organize.components

import com.jalnetra.photo.domain.MediaItem

// 文件夹浏览网格: item 的 content type，始终为 null。
private class MediaFolderBrowserItemType(
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Lookup still throws for an out-of-range index, though the type is always null.
        items[index]
        return null
    }
}
