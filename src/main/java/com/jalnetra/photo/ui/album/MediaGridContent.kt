package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * Adapts mediaGridItems into a LazyGridScope content lambda, forwarding the captured values on
 * every invocation.
 */
class MediaGridContent(
        private val items: List<*>,
        private val callback: Function2<*, *, *>,
        private val state: MutableState<*>,
        private val color: Long,
        private val chrome: ThemeChrome,
) : (LazyGridScope) -> Unit {
        override fun invoke(p1: LazyGridScope) {
                mediaGridItems(items, callback, state, color, chrome, p1)
        }
}
