package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import com.jalnetra.photo.data.MediaAccess
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reports whether the current item's uri can still be opened.
internal fun availabilityCheck(context: Context, current: MediaItem): suspend CoroutineScope.() -> Boolean = {
    MediaAccess.canOpen(context, current.uri)
}
