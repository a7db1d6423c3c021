package com.jalnetra.photo.data

/** The kind of a published file payload. */
enum class PublicFileKind { PHOTO, VIDEO, OTHER }
