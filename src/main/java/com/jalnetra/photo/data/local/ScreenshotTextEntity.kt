package com.jalnetra.photo.data.local

/**
 * 截图识别文本结果。
 */
data class ScreenshotTextEntity(
    val mediaUri: String,
    val signature: String,
    val modelVersion: Int,
    val text: String,
    val blocks: String,
    val status: String,
    val updatedAt: Long
)
