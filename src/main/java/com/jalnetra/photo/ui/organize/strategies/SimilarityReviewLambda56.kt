package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

// Holds the captured values of a list action and forwards them.
class SimilarityReviewLambda56(
  val state1: MutableState<Boolean>,
  val flag1: Boolean,
  val action: () -> Unit,
  val flag2: Boolean,
  val listState: LazyListState,
  val state2: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // state1 and state2 share a type, as do flag1 and flag2, so swapping either pair compiles
    // silently.
    similarityReviewScreen56(state1, flag1, action, flag2, listState, state2)
  }
}
