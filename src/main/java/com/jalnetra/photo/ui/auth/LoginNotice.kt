/*
 * Pairs a notice's text with a flag marking it as an error.
 */
package com.jalnetra.photo.ui.auth

internal data class LoginNotice(
    val text: String,
    val error: Boolean
)
