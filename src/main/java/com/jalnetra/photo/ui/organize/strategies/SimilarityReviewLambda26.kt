package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlin.jvm.functions.Function1

// Holds the captured values of a review group callback and forwards them with the given key.
class SimilarityReviewLambda26(
  val group: ReviewGroup,
  val stateMap: SnapshotStateMap<String, Boolean>,
  val itemSet: Set<String>,
  val flag: Boolean,
  val action: () -> Unit,
  val store: SimilarityReviewStore,
) : Function1<String, Unit> {
  override fun invoke(key: String) {
    // The caller's key is appended after the six captured values, which stay the same on every
    // call.
    similarityReviewScreen26(group, stateMap, itemSet, flag, action, store, key)
  }
}
