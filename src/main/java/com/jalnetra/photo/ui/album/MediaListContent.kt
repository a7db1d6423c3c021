/*
 * Bundles the album list's inputs into a function object usable as lazy list content, and passes
 * every one of them, plus the list scope, to mediaListItems in a single call. filter and
 * expandedFolders are mutable states, so the list built from them can write back to them. tags is
 * read-only state whose list may be null.
 */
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

class MediaListContent(
        private val mediaType: MediaType,
        private val filter: MutableState<MediaFilter>,
        private val tags: State<List<MediaTagEntity>?>,
        private val folderCatalogReady: Boolean,
        private val chrome: ThemeChrome,
        private val items: List<MediaItem>,
        private val expandedFolders: MutableState<Set<String>>,
        private val folderTree: List<FilterFolderNode>,
) : (LazyListScope) -> Unit {
        /**
         * Argument order must match mediaListItems, since several parameters share types.
         */
        override fun invoke(scope: LazyListScope) {
                mediaListItems(mediaType, filter, tags, folderCatalogReady, chrome, items, expandedFolders, folderTree, scope)
        }
}
