/*
 * Invoking it calls the move callback with the stored path and an offset of -1.
 */
package com.jalnetra.photo.ui.organize.components

private class MoveFrequentUpAction(
    private val onMoveFrequent: (String, Int) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onMoveFrequent(path, -1)
}
