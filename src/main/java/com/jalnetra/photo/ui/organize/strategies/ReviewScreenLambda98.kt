/*
 * Captures every input of the group review screen and exposes them as a Function2 taking a
 * Composer and an Int. Invoking it forwards each captured value unchanged, in constructor order,
 * to the top-level reviewScreenLambda98. The Composer and Int are appended as the last two
 * arguments. The instance holds no mutable state, so different inputs need a new instance.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

internal class ReviewScreenLambda98(
    private val scope: ColumnScope,
    private val group: ReviewGroup,
    private val groups: List<ReviewGroup>,
    private val draft: SimilarityReviewDraft,
    private val deletes: List<FaceSelectionItem>,
    private val keeps: List<FaceSelectionItem>,
    private val selected: List<FaceSelectionItem>,
    private val busy: Boolean,
    private val index: Int,
    private val onSelectAll: () -> Unit,
    private val onClearAll: () -> Unit,
    private val onConfirm: () -> Unit,
    private val onToggle: (FaceSelectionItem) -> Unit,
    private val onOpen: (FaceSelectionItem) -> Unit,
    private val onDelete: (FaceSelectionItem) -> Unit,
    private val onKeep: (FaceSelectionItem) -> Unit,
    private val onSelect: (ReviewGroup) -> Unit,
    private val onRetry: () -> Unit,
    private val onBack: () -> Unit,
    private val onFinish: () -> Unit,
    private val onUndo: () -> Unit,
    private val count1: Int,
    private val count2: Int,
    private val count3: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The argument order must match the parameter order of reviewScreenLambda98. Several
        // parameters share a type, such as the callbacks and the Int counts, so a swap would still
        // compile.
        com.jalnetra.photo.ui.organize.strategies.reviewScreenLambda98(
            scope,
            group,
            groups,
            draft,
            deletes,
            keeps,
            selected,
            busy,
            index,
            onSelectAll,
            onClearAll,
            onConfirm,
            onToggle,
            onOpen,
            onDelete,
            onKeep,
            onSelect,
            onRetry,
            onBack,
            onFinish,
            onUndo,
            count1,
            count2,
            count3,
            p1,
            p2,
        )
    }
}
