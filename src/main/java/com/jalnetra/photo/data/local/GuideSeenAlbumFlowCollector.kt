/*
 * Emits, for each Preferences snapshot, whether the album-page swipe guide has been seen.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 图集页滑动指南是否已看过，未设置时为 false */
class GuideSeenAlbumFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Repeated snapshots with the same flag are emitted again, because nothing here removes
        // duplicates.
        collector.emit(value[SettingsStore.KEY_GUIDE_SEEN_ALBUM] ?: false)
    }
}
