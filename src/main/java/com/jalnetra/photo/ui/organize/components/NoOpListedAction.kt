/*
 * A singleton action whose invocation has no effect and returns Unit.
 */
package com.jalnetra.photo.ui.organize.components

private object NoOpListedAction : () -> Unit {
    override fun invoke() = Unit
}
