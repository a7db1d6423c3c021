/*
 * Three photo kinds; an exhaustive when expression over this enum must handle all three.
 */
package com.jalnetra.photo.domain

enum class PhotoKind {
    SCREENSHOT,
    MOTION,
    STILL,
}
