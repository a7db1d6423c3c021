package com.jalnetra.photo.ui.components

/** Result of the Bitmap decode sizing math. */
data class BitmapDecodePlan(
    val targetPx: Int,
    val inSampleSize: Int,
    val estimatedWidth: Int,
    val estimatedHeight: Int,
    val estimatedPixels: Long,
    val estimatedBytes: Long,
)
