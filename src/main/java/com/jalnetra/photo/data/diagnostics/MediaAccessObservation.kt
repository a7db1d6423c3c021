/*
 * Holds one permission sample, derives a full, partial or none access mode for photos and videos,
 * and round-trips it through a comma-separated string for storage.
 */
package com.jalnetra.photo.data.diagnostics

data class MediaAccessObservation(
    val sdk: Int,
    val images: Boolean,
    val videos: Boolean,
    val selected: Boolean
) {
    val photoMode: String get() = mode(images)
    val videoMode: String get() = mode(videos)
    /**
     * Partial needs API 34 or newer plus the selected grant, e.g. sdk 34, images false, selected
     * true gives partial.
     */
    private fun mode(full: Boolean): String = if (full) "full" else if (sdk >= 34 && selected) "partial" else "none"
    fun encode(): String = "$sdk,$images,$videos,$selected"
    fun fields(): Map<String, Any?> = mapOf("sdk" to sdk, "images" to images, "videos" to videos, "selected" to selected, "photoAccess" to photoMode, "videoAccess" to videoMode)
    fun diagnosticFields(): Map<String, Any?> = mapOf(
        "sdk" to sdk,
        "mediaImagesGranted" to images,
        "mediaVideosGranted" to videos,
        "mediaSelectedGranted" to selected,
        "photoAccess" to photoMode,
        "videoAccess" to videoMode
    )

    companion object {
        // Returns null for null input, a count other than four parts, a non-integer sdk, or any
        // flag not exactly true or false.
        fun decode(value: String?): MediaAccessObservation? {
            val parts = value?.split(',') ?: return null
            if (parts.size != 4) return null
            return MediaAccessObservation(
                sdk = parts[0].toIntOrNull() ?: return null,
                images = parts[1].toBooleanStrictOrNull() ?: return null,
                videos = parts[2].toBooleanStrictOrNull() ?: return null,
                selected = parts[3].toBooleanStrictOrNull() ?: return null
            )
        }
    }
}
