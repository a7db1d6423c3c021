/*
 * Closed set of cases that an exhaustive when can switch on; the three object cases carry no data,
 * while each data class case carries the MediaItem list or VideoCompressionTaskEntity it is built
 * with.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem

internal sealed interface BigVideoModal {
    data object Guide : BigVideoModal

    data object Threshold : BigVideoModal

    data class Compression(val targets: List<MediaItem>) : BigVideoModal

    data object Tasks : BigVideoModal

    data class CompressedDetail(val task: VideoCompressionTaskEntity) : BigVideoModal

    data class ConfirmCompressedDelete(val task: VideoCompressionTaskEntity) : BigVideoModal

    data class ConfirmOriginalDelete(val items: List<MediaItem>) : BigVideoModal
}
