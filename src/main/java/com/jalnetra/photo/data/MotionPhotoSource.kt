/*
 * A resolved motion-photo video and whether it is a separate media item.
 */
package com.jalnetra.photo.data

import android.net.Uri

internal data class MotionPhotoSource(
    val videoUri: Uri,
    val isStandalone: Boolean,
)
