/*
 * Wraps the grid's inputs in a function object that can serve as lazy grid content, handing them
 * unchanged, together with the grid scope, to mediaGridItems.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.domain.MediaItem

import com.jalnetra.photo.ui.theme.ThemeChrome

class MediaGridContent(
        private val items: List<MediaItem>,
        private val onPreview: (List<String>, Int) -> Unit,
        private val selected: MutableState<Set<String>>,
        private val accent: Color,
        private val chrome: ThemeChrome,
) : (LazyGridScope) -> Unit {
        /**
         * Adds no logic of its own, so any change to grid items belongs in mediaGridItems.
         */
        override fun invoke(scope: LazyGridScope) {
                mediaGridItems(items, onPreview, selected, accent, chrome, scope)
        }
}
