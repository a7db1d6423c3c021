/*
 * Packs forty-one captured values into read-only fields so that a composable block can be passed
 * around as an object taking a composer and a changed value. When Compose calls invoke, every
 * field goes to similarityReviewScreen15 in declaration order, followed by the composer and
 * changed value it received. The fields are set once at construction. Any change seen between
 * calls can only come from the objects they refer to, such as listState, and not from the fields
 * themselves.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.graphics.Bitmap

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

import com.jalnetra.photo.domain.SimilarityIndexState

import java.io.File

import kotlin.jvm.functions.Function2

// Holds the captured values of a composable lambda and forwards them with the composer.
class SimilarityReviewLambda15(
  val scope: ColumnScope,
  val flag1: Boolean,
  val action1: () -> Unit,
  val flag2: Boolean,
  val list1: List<File>,
  val list2: List<String?>,
  val map1: Map<String?, Bitmap?>,
  val map2: Map<String?, Float?>,
  val flag3: Boolean,
  val callback1: (String?) -> Unit,
  val callback2: (String?) -> Unit,
  val indexState: SimilarityIndexState,
  val flag4: Boolean,
  val action2: () -> Unit,
  val flag5: Boolean,
  val value1: Int,
  val action3: () -> Unit,
  val callback3: (Set<String?>) -> Unit,
  val action4: () -> Unit,
  val action5: () -> Unit,
  val value2: Int,
  val value3: Int,
  val callback4: (Int) -> Unit,
  val listState: LazyListState,
  val flag6: Boolean,
  val action6: () -> Unit,
  val flag7: Boolean,
  val action7: () -> Unit,
  val flag8: Boolean,
  val flag9: Boolean,
  val action8: () -> Unit,
  val value4: Int,
  val action9: () -> Unit,
  val group: ReviewGroup,
  val callback5: (Int) -> Unit,
  val handler1: (Int, String?) -> Unit,
  val handler2: (Int, String?) -> Unit,
  val value5: Int,
  val value6: Int,
  val value7: Int,
  val value8: Int,
) : Function2<Composer?, Int?, Unit?> {
  override fun invoke(composer: Composer?, changed: Int?) {
    // Arguments are positional and many share a type: nine Booleans, eight Ints and nine
    // no-argument actions. Swapping fields or arguments would still compile but would hand values
    // to the wrong parameters.
    similarityReviewScreen15(scope, flag1, action1, flag2, list1, list2, map1, map2, flag3, callback1, callback2, indexState, flag4, action2, flag5, value1, action3, callback3, action4, action5, value2, value3, callback4, listState, flag6, action6, flag7, action7, flag8, flag9, action8, value4, action9, group, callback5, handler1, handler2, value5, value6, value7, value8, composer, changed)
  }
}
