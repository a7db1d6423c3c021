/*
 * Holds one footprint event; no note and no highlight by default.
 */
package com.jalnetra.photo.ui.achievement

internal data class FootprintEvent(val text: String, val note: String? = null, val highlight: Boolean = false)
