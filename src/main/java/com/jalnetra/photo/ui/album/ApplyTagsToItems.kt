/*
 * Turns each selected media item's URI into a string and hands the full list, with the tags, to
 * the tag store in one call.
 */
package com.jalnetra.photo.ui.album

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.domain.MediaItem

/** 将选定标签批量应用到分类弹窗选中的媒体。 */
internal suspend fun applyTagsToItems(
    context: Context,
    tags: List<String>,
    categorizeItems: MutableState<List<MediaItem>>,
) {
    val uris = categorizeItems.value.map { it.uri.toString() }
    MediaTagStore.applyTags(context, uris, tags)
}
