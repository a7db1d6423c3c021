/*
 * A no-argument counterpart of the path callback: it carries the captured query in place of a call
 * argument and passes it, with the same other captured values, to quickCategorizeLambda31.
 */
package com.jalnetra.photo.ui.organize.components

import android.content.Context
import com.jalnetra.photo.domain.MediaType

class QuickCategorizeOverlayLambda31(
    val query: String,
    val shareFile: Boolean,
    val mediaType: MediaType,
    val context: Context,
    val frequentManaging: Boolean,
    val onPick: (String, Boolean) -> Unit,
    val folders: List<String>,
) : Function0<Unit> {
    override fun invoke() {
        quickCategorizeLambda31(query, shareFile, mediaType, context, frequentManaging, onPick, folders)
    }
}
