/*
 * Adapts openFolder into a no-argument callback using the stored dismiss action and context.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context

internal class CompressedVideoDetailDialogOpenFolder(private val onDismiss: () -> Unit,
    private val context: Context) : () -> Unit {
  override fun invoke() {
    openFolder(onDismiss, context)
  }
}
