/*
 * Returns a handler that opens the compressed-video folder using context.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context

internal fun openCompressedFolderAction(context: Context): () -> Unit = {
    openCompressedVideoFolder(context)
}
