package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jalnetra.photo.data.local.MediaTagEntity
import com.jalnetra.photo.domain.FilterFolderNode
import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * Wraps mediaListItems as LazyListScope content. The arguments are forwarded in constructor order,
 * so that order must stay aligned with the mediaListItems parameter list.
 */
class MediaListContent(
        private val mediaType: MediaType,
        private val mutableState: MutableState<MediaFilter>,
        private val state: State<List<MediaTagEntity>?>,
        private val flag: Boolean,
        private val chrome: ThemeChrome,
        private val firstList: List<MediaItem>,
        private val secondMutableState: MutableState<Set<String>>,
        private val secondList: List<FilterFolderNode>,
) : (LazyListScope) -> Unit {
        override fun invoke(p1: LazyListScope) {
                mediaListItems(mediaType, mutableState, state, flag, chrome, firstList, secondMutableState, secondList, p1)
        }
}
