/*
 * Pairs a photo URI with its byte size; planSmartSelection counts negative sizes as zero.
 */
package com.jalnetra.photo.ui.organize.strategies

internal data class SmartPhoto(val uri: String, val bytes: Long)
