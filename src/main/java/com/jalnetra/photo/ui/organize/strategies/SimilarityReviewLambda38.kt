/*
 * Turns an action, the review store, four MutableIntState holders and one MutableState<Boolean>
 * into a no-argument action for similarityReviewScreen38.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

// Holds the captured values of a review store action and forwards them.
class SimilarityReviewLambda38(
  val action: () -> Unit,
  val store: SimilarityReviewStore,
  val intState1: MutableIntState,
  val intState2: MutableIntState,
  val intState3: MutableIntState,
  val intState4: MutableIntState,
  val state: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // The state holders themselves are passed, not their current values, so anything the callee
    // writes is seen by every other holder of them.
    similarityReviewScreen38(action, store, intState1, intState2, intState3, intState4, state)
  }
}
