/*
 * Toggles one URI in a shared selection set, removing it when checked was true at construction and
 * adding it otherwise.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

internal class SelectToggle(
        private val checked: Boolean,
        private val uri: String,
        private val selected: MutableState<Set<String>>,
) : () -> Unit {
        override fun invoke() {
                val state = selected
                // Direction follows the captured checked flag, not the set's current content;
                // adding a present URI or removing an absent one leaves the set unchanged.
                val next = if (checked) {
                        state.value - uri
                } else {
                        state.value + uri
                }
                state.value = next
        }
}
