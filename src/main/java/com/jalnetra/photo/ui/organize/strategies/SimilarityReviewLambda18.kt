/*
 * Packs fourteen captured values into a composable function object, among them the review groups,
 * an Int list and the lazy list state. invoke forwards them in declaration order to
 * similarityReviewScreen18, followed by the composer and changed value.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

import kotlin.jvm.functions.Function2

// Holds the captured values of a composable lambda and forwards them with the composer.
class SimilarityReviewLambda18(
  val scope: ColumnScope,
  val groups: List<ReviewGroup>,
  val list: List<Int>,
  val listState: LazyListState,
  val flag1: Boolean,
  val flag2: Boolean,
  val callback1: (String) -> Unit,
  val callback2: (String) -> Unit,
  val callback3: (Int) -> Unit,
  val callback4: (Int) -> Unit,
  val action1: () -> Unit,
  val action2: () -> Unit,
  val value1: Int,
  val value2: Int,
) : Function2<Composer?, Int?, Unit?> {
  override fun invoke(composer: Composer?, changed: Int?) {
    // Two flags, two String callbacks, two Int callbacks, two actions and two Ints are paired by
    // type, so only the argument order keeps each one on its intended parameter.
    similarityReviewScreen18(scope, groups, list, listState, flag1, flag2, callback1, callback2, callback3, callback4, action1, action2, value1, value2, composer, changed)
  }
}
