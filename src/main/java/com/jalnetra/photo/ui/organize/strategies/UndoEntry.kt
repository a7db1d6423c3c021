/*
 * Plain data class holding an index, a swipe direction, and optional move pairs and tag lists.
 */
package com.jalnetra.photo.ui.organize.strategies

data class UndoEntry(
    val index: Int,
    val direction: SwipeDirection,
    val restoreMoves: List<Pair<String, String>> = emptyList(),
    val restoreTags: Map<String, List<String>> = emptyMap()
)
