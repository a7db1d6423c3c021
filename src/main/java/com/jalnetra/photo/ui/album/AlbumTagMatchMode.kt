/*
 * Two tag-matching modes, each with its display label.
 */
package com.jalnetra.photo.ui.album

/** 标签多选匹配方式：同时包含（ALL）或包含任一（ANY） */
enum class AlbumTagMatchMode(val label: String) {
    ALL("同时包含"),
    ANY("包含任一"),
}
