/*
 * Invoking it forwards the stored folder path to the pick callback.
 */
package com.jalnetra.photo.ui.organize.components

private class PickFolderAction(
    private val onPick: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onPick(path)
}
