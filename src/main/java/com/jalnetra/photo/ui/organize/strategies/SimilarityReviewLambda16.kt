package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyListScope

import com.jalnetra.photo.ui.theme.ThemeChrome

import java.io.File

import kotlin.jvm.functions.Function1

// Holds the captured values of a lazy list content lambda and forwards them with the list scope.
class SimilarityReviewLambda16(
  val list1: List<File>,
  val list2: List<File>,
  val chrome: ThemeChrome,
  val callback1: (File) -> Unit,
  val callback2: (File) -> Unit,
  val flag: Boolean,
  val callback3: (Any?) -> Unit,
  val longValue: Long,
  val callback4: (Any?) -> Unit,
) : Function1<LazyListScope, Unit> {
  override fun invoke(listScope: LazyListScope) {
    // list1 and list2 are both List<File>, as are callback1 and callback2. Only their position
    // keeps them apart, and listScope always goes last.
    similarityReviewScreen16(list1, list2, chrome, callback1, callback2, flag, callback3, longValue, callback4, listScope)
  }
}
