/*
 * Holds one help entry as three strings, with value-based equality from the data class.
 */
package com.jalnetra.photo.ui.profile

internal data class HelpTopic(val title: String, val summary: String, val content: String)
