package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlin.jvm.functions.Function0

// Holds the captured values of a review group action and forwards them.
class SimilarityReviewLambda32(
  val group: ReviewGroup,
  val stateMap: SnapshotStateMap<String, Boolean>,
  val itemSet: Set<String>,
  val flag: Boolean,
  val action: () -> Unit,
  val store: SimilarityReviewStore,
) : Function0<Unit> {
  override fun invoke() {
    // Repeated calls pass identical captured references, so any change comes only through stateMap
    // or store.
    similarityReviewScreen32(group, stateMap, itemSet, flag, action, store)
  }
}
