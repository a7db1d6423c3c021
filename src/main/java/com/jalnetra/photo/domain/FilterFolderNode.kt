/*
 * Immutable folder tree node holding a path, display name and child nodes, with no children by
 * default.
 */
package com.jalnetra.photo.domain

data class FilterFolderNode(
    val path: String,
    val name: String,
    val children: List<FilterFolderNode> = emptyList(),
)
