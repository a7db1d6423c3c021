/*
 * Invoking it passes the stored path to the frequent-toggle callback, once per call.
 */
package com.jalnetra.photo.ui.organize.components

private class ToggleFrequentAction(
    private val onToggleFrequent: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onToggleFrequent(path)
}
