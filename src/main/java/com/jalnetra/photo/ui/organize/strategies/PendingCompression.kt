package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.domain.MediaItem

/** Media items waiting for compression together with the chosen profile. */
internal data class PendingCompression(
    val targets: List<MediaItem>,
    val profile: CompressionProfile,
)
