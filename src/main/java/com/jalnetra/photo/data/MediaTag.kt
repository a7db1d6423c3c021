package com.jalnetra.photo.data

/** 一个媒体标签：展示用的名称，以及忽略大小写比较用的键。 */
data class MediaTag(
    val name: String,
    val key: String,
)
