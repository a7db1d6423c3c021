/*
 * Stores a path and, when invoked, hands it to the frequent-toggle callback.
 */
package com.jalnetra.photo.ui.organize.components

private class ToggleListedFrequentAction(
    private val onToggleFrequent: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onToggleFrequent(path)
}
