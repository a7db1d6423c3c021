package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlin.jvm.functions.Function0

// Holds the captured values of a review group action and forwards them.
class SimilarityReviewLambda31(
  val group: ReviewGroup,
  val stateMap: SnapshotStateMap<String, Boolean>,
  val itemSet: Set<String>,
  val flag: Boolean,
  val action: () -> Unit,
  val store: SimilarityReviewStore,
) : Function0<Unit> {
  override fun invoke() {
    // Nothing is computed here; each call forwards the same six captured references unchanged.
    similarityReviewScreen31(group, stateMap, itemSet, flag, action, store)
  }
}
