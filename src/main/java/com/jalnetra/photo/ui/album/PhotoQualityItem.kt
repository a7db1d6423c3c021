/*
 * Wraps the photo quality section in a full-width AppSurface for use as a lazy list item. All ten
 * inputs go unchanged to PhotoQualityContent, so the shared flags, progress and preferences it
 * works with come from the caller.
 */
package com.jalnetra.photo.ui.album

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.data.local.PhotoQualityEntity
import com.jalnetra.photo.ui.components.AppSurface
import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * Returns a LazyItemScope lambda, so nothing is composed until the list invokes it as item
 * content.
 */
fun PhotoQualityItem(
    chrome: ThemeChrome,
    progress: State<Pair<Int, Int>>,
    accent: Color,
    enabled: Boolean,
    forceRebuild: MutableState<Boolean>,
    taskPreferences: SharedPreferences,
    requested: MutableState<Boolean>,
    analysisMessage: State<String>,
    failure: MutableState<String?>,
    currentRows: List<PhotoQualityEntity>
): @Composable LazyItemScope.() -> Unit = {
    AppSurface(modifier = Modifier.fillMaxWidth()) {
        // PhotoQualityContent also returns a lambda, hence the trailing () that runs it inside the
        // surface. The arguments are positional, so their order must match its parameters.
        PhotoQualityContent(chrome, progress, accent, enabled, forceRebuild, taskPreferences, requested, analysisMessage, failure, currentRows)()
    }
}
