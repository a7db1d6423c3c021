/*
 * Emits a performance snapshot every 15 seconds until its scope is cancelled; the first one comes
 * only after the initial wait.
 */
package com.jalnetra.photo.data.similarity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.exclusiveMonitorCoroutine(
    analysis: SimilarityIndexAnalysis,
    engine: ClassicSimilarityEngine,
) {
    if (!isActive) return
    delay(15_000L)
    while (true) {
        // A failed snapshot is swallowed, so the loop keeps running.
        runCatching { analysis.emitPerformance(engine, "snapshot") }
        if (!isActive) return
        delay(15_000L)
    }
}
