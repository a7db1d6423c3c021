/*
 * Holds Compose drag pointer state plus callbacks from the one current binder. resolve and
 * containsPointer forward to those callbacks only while active, and otherwise return null or
 * false.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class DragFolderPointer {
    var position by mutableStateOf<Offset?>(null)
    var active by mutableStateOf(false)
    val resolve: () -> String? = { if (active) resolver() else null }
    val containsPointer: () -> Boolean = { active && contains() }

    private var owner: Any? = null
    private var resolver: () -> String? = { null }
    private var contains: () -> Boolean = { false }

    fun bind(
        owner: Any,
        resolve: () -> String?,
        containsPointer: () -> Boolean,
    ) {
        this.owner = owner
        this.resolver = resolve
        this.contains = containsPointer
    }

    fun release(owner: Any) {
        // The identity check means only the current binder can clear the callbacks, so an earlier
        // owner cannot unbind a later one.
        if (this.owner === owner) {
            this.owner = null
            resolver = { null }
            contains = { false }
        }
    }
}
