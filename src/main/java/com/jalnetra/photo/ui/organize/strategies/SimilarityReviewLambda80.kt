/*
 * Carries the same twenty captured values, with the same types and order, as the holder that
 * forwards to similarityReviewScreen41. The only difference is that invoke hands them to
 * similarityReviewScreen80, again followed by the composer and changed value.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.graphics.Bitmap

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

import com.jalnetra.photo.domain.SimilarityIndexState

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

// Holds the captured values of a composable lambda and forwards them with the composer.
class SimilarityReviewLambda80(
  val groups: List<ReviewGroup>,
  val bitmaps: List<Bitmap?>,
  val flag1: Boolean,
  val action1: () -> Unit,
  val listState: LazyListState,
  val indexState: SimilarityIndexState,
  val flag2: Boolean,
  val flag3: Boolean,
  val action2: () -> Unit,
  val action3: () -> Unit,
  val action4: () -> Unit,
  val value1: Int,
  val action5: Function0<Unit?>,
  val itemSet: Set<String>,
  val callback1: (String) -> Unit,
  val callback2: (String) -> Unit,
  val action6: () -> Unit,
  val value2: Int,
  val value3: Int,
  val value4: Int,
) : Function2<Composer?, Int?, Unit?> {
  override fun invoke(composer: Composer?, changed: Int?) {
    // action5 is the only action typed Function0<Unit?>. The remaining actions, flags and Ints
    // repeat types, so reordering arguments would compile and silently misroute values.
    similarityReviewScreen80(groups, bitmaps, flag1, action1, listState, indexState, flag2, flag3, action2, action3, action4, value1, action5, itemSet, callback1, callback2, action6, value2, value3, value4, composer, changed)
  }
}
