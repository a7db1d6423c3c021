/*
 * A zero-argument action that does nothing when invoked and returns Unit.
 */
package com.jalnetra.photo.ui.organize.components

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
