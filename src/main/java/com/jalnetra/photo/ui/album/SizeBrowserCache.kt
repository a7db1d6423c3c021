/*
 * Size-browse state kept in a ViewModel. Plain vars, not Compose state, so writing them triggers
 * no recomposition.
 */
package com.jalnetra.photo.ui.album

import androidx.lifecycle.ViewModel

import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem

/** 依大小浏览的缓存。 */
internal class SizeBrowserCache : ViewModel() {
    var records: List<OrganizeRecordEntity>? = null
    var favorites: List<String> = emptyList()
    var visible: List<MediaItem>? = null
    var options: String? = null
    var hasEntered: Boolean = false
}
