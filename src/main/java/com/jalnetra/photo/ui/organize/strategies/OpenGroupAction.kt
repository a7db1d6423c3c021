/*
 * Binds one review group to a callback, so a no-argument call opens it.
 */
package com.jalnetra.photo.ui.organize.strategies

private class OpenGroupAction(
    private val onOpen: (ReviewGroup) -> Unit,
    private val group: ReviewGroup,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(group)
    }
}
