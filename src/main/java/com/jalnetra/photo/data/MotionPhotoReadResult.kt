/*
 * Result of a motion-photo read, kept apart from a failed read.
 */
package com.jalnetra.photo.data

internal sealed interface MotionPhotoReadResult<out T> {
    data class Success<T>(val value: T) : MotionPhotoReadResult<T>
    data class Unavailable(val error: Exception) : MotionPhotoReadResult<Nothing>
}
