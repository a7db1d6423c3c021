/*
 * Records video availability plus its byte size and pixel dimensions, all defaulting to zero.
 */
package com.jalnetra.photo.ui.components

internal data class ComparedVideo(
    val available: Boolean,
    val bytes: Long = 0L,
    val width: Int = 0,
    val height: Int = 0,
)
