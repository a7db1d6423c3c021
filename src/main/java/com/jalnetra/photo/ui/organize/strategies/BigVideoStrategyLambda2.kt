/*
 * Adapts BigVideoStrategy's list-building routine to a plain (LazyListScope) -> Unit function so
 * it can be passed to a lazy list builder. All captured data and mutable states are fixed at
 * construction and forwarded unchanged on each call.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem

class BigVideoStrategyLambda2(
    private val items: List<MediaItem>,
    private val latestTasks: Map<String, VideoCompressionTaskEntity>,
    private val strategy: BigVideoStrategy,
    private val modal: MutableState<BigVideoModal?>,
    private val selecting: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>,
    private val previewIndex: MutableState<Int>,
    private val compressedCount: MutableState<Int>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // The receiving scope is passed last, after the captured arguments.
        BigVideoStrategy.buildLazyList(
            items, latestTasks, strategy,
            modal, selecting, selectedUris, previewIndex, compressedCount, lazyListScope
        )
    }
}
