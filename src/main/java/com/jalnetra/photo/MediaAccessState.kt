/*
 * Records which media kinds can be read; full access needs both images and videos, and limited
 * means some access without full access.
 */
package com.jalnetra.photo

data class MediaAccessState(
    val canReadImages: Boolean = false,
    val canReadVideos: Boolean = false,
    val canReadSelectedMedia: Boolean = false,
) {
    val hasAnyAccess: Boolean get() = canReadImages || canReadVideos || canReadSelectedMedia
    val hasFullAccess: Boolean get() = canReadImages && canReadVideos
    val isLimited: Boolean get() = hasAnyAccess && !hasFullAccess
}
