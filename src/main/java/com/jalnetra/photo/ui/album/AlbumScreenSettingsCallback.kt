/*
 * Bundles the coroutine scope, the filter and sort states, the settings store and the media type,
 * so the album settings handler can be passed around as an (Int) -> Unit.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.CoroutineScope

// Passes the chosen value on, together with the album screen state it captured.
internal class AlbumScreenSettingsCallback(
    private val scope: CoroutineScope,
    private val mode: MutableState<FilterMode>,
    private val selected: MutableState<Set<String>>,
    private val settingsStore: SettingsStore,
    private val mediaType: MediaType,
    private val timeSort: MutableState<TimeSort>,
    private val folderSort: MutableState<FolderSort>
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        // Forwards the captured values in the order albumScreenSettingsLambda declares them, with
        // the chosen value last.
        return albumScreenSettingsLambda(scope, mode, selected, settingsStore, mediaType, timeSort, folderSort, value)
    }
}
