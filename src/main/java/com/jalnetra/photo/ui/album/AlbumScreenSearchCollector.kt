/*
 * Collects search presentations from a flow and stores each emitted one in the state the album
 * screen displays.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AlbumScreenSearchCollector(
    private val displayedSearch: MutableState<AlbumSearchPresentation?>,
) : FlowCollector<AlbumSearchPresentation> {
    override suspend fun emit(value: AlbumSearchPresentation) {
        displayedSearch.value = value
    }
}
