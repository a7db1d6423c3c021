/*
 * Runs the similarity pipeline beside a snapshot monitor on the IO dispatcher, and returns the
 * pipeline's worker result.
 */
package com.jalnetra.photo.data.similarity

import androidx.work.ListenableWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.exclusiveRunCoroutine(
    analysis: SimilarityIndexAnalysis,
    engine: ClassicSimilarityEngine,
    fullRebuild: Boolean,
    resumeRequested: Boolean,
    manual: Boolean,
): ListenableWorker.Result {
    // Periodic performance snapshots run alongside the pipeline and stop with it.
    val monitor = launch(Dispatchers.IO) { exclusiveMonitorCoroutine(analysis, engine) }
    // The try begins after the launch, so the monitor is cancelled whether the pipeline returns or
    // throws.
    return try {
        analysis.executePipeline(engine, fullRebuild, resumeRequested, manual)
    } finally {
        monitor.cancel()
    }
}
