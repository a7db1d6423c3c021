/*
 * Lists the folder sort orders, each carrying its display label.
 */
package com.jalnetra.photo.ui.album

internal enum class FolderSort(val label: String) {
    DIRECTORY("按目录结构"),
    COUNT_DESC("数量 多→少"),
    COUNT_ASC("数量 少→多"),
    TIME_DESC("时间 新→旧"),
    TIME_ASC("时间 旧→新"),
}
