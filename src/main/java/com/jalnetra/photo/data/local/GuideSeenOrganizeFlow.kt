/*
 * Exposes whether the organize guide has been seen as a Flow<Boolean> over a Preferences flow.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideSeenOrganizeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // GuideSeenOrganizeFlowCollector does the mapping and supplies the false default.
        upstream.collect(GuideSeenOrganizeFlowCollector(collector))
    }
}
