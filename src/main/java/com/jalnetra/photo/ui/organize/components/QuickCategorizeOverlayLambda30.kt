/*
 * Adapts a one-argument path callback: each call passes the captured share flag, media type,
 * context, managing flag, onPick and folder list, plus the given path, to quickCategorizeLambda30.
 */
package com.jalnetra.photo.ui.organize.components

import android.content.Context
import com.jalnetra.photo.domain.MediaType

class QuickCategorizeOverlayLambda30(
    val shareFile: Boolean,
    val mediaType: MediaType,
    val context: Context,
    val frequentManaging: Boolean,
    val onPick: (String, Boolean) -> Unit,
    val folders: List<String>,
) : Function1<String, Unit> {
    override fun invoke(path: String) {
        quickCategorizeLambda30(shareFile, mediaType, context, frequentManaging, onPick, folders, path)
    }
}
