package com.jalnetra.photo.domain

/**
 * Only VIDEO items can count as compressible, so PHOTO estimates keep full size.
 */
enum class MediaType {
    PHOTO,
    VIDEO
}
