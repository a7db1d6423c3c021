/*
 * Generic case-insensitive substring filter; the caller supplies how to read each item's name.
 */
package com.jalnetra.photo.ui.album

/**
 * 按文件夹名搜索（不区分大小写）。空关键词返回原列表；关键词取 trim 后参与匹配。
 */
internal fun <T> filterFoldersByName(
    folders: List<T>,
    query: String,
    name: (T) -> String,
): List<T> {
    val key = query.trim()
    // A blank query returns the input list itself.
    return if (key.isEmpty()) folders
    else folders.filter { name(it).contains(key, ignoreCase = true) }
}
