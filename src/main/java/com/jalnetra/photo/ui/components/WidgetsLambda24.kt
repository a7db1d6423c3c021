/*
 * Keeps a title, optional subtitle, icon, tint, enabled flag and click handler, and passes them
 * with the caller's Composer and Int to widgetsLambda on each invoke.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class WidgetsLambda24(
  val title: String,
  val subtitle: String?,
  val icon: ImageVector,
  val tint: Color,
  val enabled: Boolean,
  val onClick: (Boolean) -> Unit,
  val `$changed`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    widgetsLambda(title, subtitle, icon, tint, enabled, onClick, `$changed`, p1, p2)
  }
}
