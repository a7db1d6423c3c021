/*
 * Adapts a Preferences flow into a stream of gesture guide version numbers, one per upstream
 * snapshot.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 手势引导版本号，未设置时为 0。
 */
class GestureGuideVersionFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // GestureGuideVersionFlowCollector does the key lookup and supplies the fallback value.
        upstream.collect(GestureGuideVersionFlowCollector(collector))
    }
}
