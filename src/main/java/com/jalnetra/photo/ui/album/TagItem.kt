/*
 * Builds the tag filter section from the observed tag list and shows a hint subtitle when there
 * are no tags.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalnetra.photo.data.local.MediaTagEntity
import com.jalnetra.photo.domain.MediaFilter

internal class TagItem(
    private val tags: androidx.compose.runtime.State<List<MediaTagEntity>?>,
    private val filter: androidx.compose.runtime.MutableState<MediaFilter>
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null list counts as empty, and distinct drops duplicate tag names so each name is
        // passed once to TagItemContent.
        val names = (tags.value ?: emptyList()).map { it.tag }.distinct()
        FilterSection("标签", if (names.isEmpty()) "还没有标签，整理时打开「标记」即可添加" else "命中任意一个即可") {
            with(TagItemContent(names, filter)) { Content() }
        }
    }
}
