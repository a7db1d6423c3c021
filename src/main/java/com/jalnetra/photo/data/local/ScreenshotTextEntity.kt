package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 截图识别文本结果。
 */
@Entity(tableName = "screenshot_text")
data class ScreenshotTextEntity(
    @PrimaryKey val mediaUri: String,
    val signature: String,
    val modelVersion: Int,
    val text: String,
    val blocks: String,
    val status: String,
    val updatedAt: Long
)
