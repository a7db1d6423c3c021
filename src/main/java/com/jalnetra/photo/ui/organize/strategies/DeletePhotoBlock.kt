/*
 * Builds a suspend block that, when run, deletes the photo's content URI and returns the
 * deleted-row count.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.CoroutineScope

internal fun deletePhotoBlock(
    context: Context,
    photo: MediaItem,
): suspend CoroutineScope.() -> Int = {
    context.contentResolver.delete(photo.uri, null, null)
}
