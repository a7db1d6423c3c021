/*
 * Immutable record of one release: version, date, label and change lines.
 */
package com.jalnetra.photo.ui.profile

internal data class ReleaseNote(
    val version: String,
    val date: String,
    val label: String,
    val changes: List<String>
)
