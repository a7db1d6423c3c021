package com.jalnetra.photo.data

import java.io.IOException

/**
 * Converts only I/O and security failures into a render-time fallback; any other
 * exception propagates.
 */
internal inline fun <T> attemptMotionPhotoRead(block: () -> T): MotionPhotoReadResult<T> = try {
    MotionPhotoReadResult.Success(block())
} catch (error: IOException) {
    MotionPhotoReadResult.Unavailable(error)
} catch (error: SecurityException) {
    MotionPhotoReadResult.Unavailable(error)
}
