/*
 * Holds a path and hands it to the pick callback on each invocation.
 */
package com.jalnetra.photo.ui.organize.components

private class PickListedFolderAction(
    private val onPick: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onPick(path)
}
