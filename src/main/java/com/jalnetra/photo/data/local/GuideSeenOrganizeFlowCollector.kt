/*
 * Maps each Preferences snapshot to the organize-guide seen flag and forwards it downstream.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GuideSeenOrganizeFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as false, the same as a stored false.
        collector.emit(value[SettingsStore.KEY_GUIDE_SEEN_ORGANIZE] ?: false)
    }
}
