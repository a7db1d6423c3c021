/*
 * Reports candidate-stage progress after checking for cancellation and yield requests, and writes
 * index state only when the stage is not preserved.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityIndexStateEntity
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 发布候选筛选进度，并检查取消与让出请求。
 */
internal suspend fun SimilarityIndexAnalysis.candidateStageProgress(
    input: SimilarityIndexAnalysis.AnalysisInput,
    processed: Int,
    total: Int,
) {
    // Throws CancellationException if the coroutine was cancelled, before any progress is written.
    currentCoroutineContext().ensureActive()
    session.throwIfYieldRequested()
    // When true, the stored state is left untouched, but the diagnostics below still receive the
    // counts.
    if (!input.preserveCandidateStage) {
        publishIndexState(
            input.database.similarityDao(),
            SimilarityIndexStateEntity(
                status = "CANDIDATES",
                processed = processed,
                total = total,
                lastCompletedAt = input.previousCompletedAt,
                message = "正在筛选候选照片",
            ),
        )
    }
    diagnostics.progress("candidates", processed = processed, total = total)
}
