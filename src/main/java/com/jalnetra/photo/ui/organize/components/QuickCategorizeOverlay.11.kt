package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Accessors for the overlay's remembered state holders.
private fun setQuickCategorizeSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickCategorizeList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun frequentFolderCardEnabled(state: State<Boolean>): Boolean {
    // Reading value here registers the caller's composition or snapshot observer for later
    // changes.
    return state.value
}
