/*
 * Reacts to similarity index state changes. COMPLETE marks the index as current. Both COMPLETE and
 * FAILED post a hint only while a user-started analysis is awaited, and they clear that flag
 * before emitting, so each request gets one hint.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.domain.SimilarityIndexState
import kotlinx.coroutines.flow.FlowCollector

internal class SimilarityStateCollector(
    private val viewModel: MediaViewModel
) : FlowCollector<SimilarityIndexState> {
    override suspend fun emit(value: SimilarityIndexState) {
        when (value.status) {
            SimilarityIndexState.Status.COMPLETE -> {
                viewModel._similarityIndexCurrent.value = true
                if (viewModel.awaitingUserAnalysisResult) {
                    viewModel.awaitingUserAnalysisResult = false
                    // The group count is read when the completion arrives, so the message reports
                    // the groups stored at that moment.
                    viewModel._similarityActionHint.emit(
                        "分析完成，共 ${viewModel.similarityDao.groupCount()} 组相似照片"
                    )
                }
            }
            SimilarityIndexState.Status.FAILED -> {
                if (viewModel.awaitingUserAnalysisResult) {
                    viewModel.awaitingUserAnalysisResult = false
                    viewModel._similarityActionHint.emit("分析未完成，已有结果已保留，可稍后重试")
                }
            }
            else -> {}
        }
    }
}
