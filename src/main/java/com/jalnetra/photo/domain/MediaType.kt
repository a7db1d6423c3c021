/*
 * Separates photos from videos, each with a lowercase settings-key suffix.
 */
package com.jalnetra.photo.domain

enum class MediaType {
    PHOTO,
    VIDEO;

    /** 按媒体类型分开记忆的设置键后缀。 */
    val cacheKey: String get() = name.lowercase(java.util.Locale.ROOT)
}
