/*
 * Keeps index, count, color, stroke width and radius, and passes them with the DrawScope to
 * widgetsDrawLambda.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.ui.graphics.drawscope.DrawScope

class WidgetsLambda21(
  val index: Int,
  val count: Int,
  val color: Long,
  val strokeWidth: Float,
  val radius: Float,
) : Function1<DrawScope, Unit> {
  override fun invoke(p1: DrawScope) {
    widgetsDrawLambda(index, count, color, strokeWidth, radius, p1)
  }
}
