/*
 * Makes a photo the compare candidate by storing its URI string in the shared candidate state. It
 * then resets the shared scale and offset states.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.jalnetra.photo.domain.MediaItem

// Selects the photo as the compare candidate and resets the zoom.
internal class ReviewCompareResetAction(
    private val `$photo`: MediaItem,
    private val `$candidate`: MutableState<String>,
    private val `$scale`: MutableFloatState,
    private val `$offset`: MutableState<Offset>,
) : kotlin.jvm.functions.Function0<Unit> {

    override fun invoke() {
        // Stores the URI as a string to match the candidate state's type.
        `$candidate`.value = `$photo`.uri.toString()
        `ReviewCompare$resetZoom`(`$scale`, `$offset`)
    }
}
