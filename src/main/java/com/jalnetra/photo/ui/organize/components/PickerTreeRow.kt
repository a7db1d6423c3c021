/*
 * One folder-tree row, located by path and indented by depth.
 */
package com.jalnetra.photo.ui.organize.components

/** 目录树节点。 */
data class PickerTreeRow(
    val path: String,
    val depth: Int,
    val hasChildren: Boolean,
) {
    /**
     * For "DCIM/Camera/", trimming gives "DCIM/Camera" and then "Camera"; for "/", everything
     * trims to empty, so the full path is shown instead.
     */
    val name: String get() = path.trimEnd('/').substringAfterLast('/').ifEmpty { path }
}
