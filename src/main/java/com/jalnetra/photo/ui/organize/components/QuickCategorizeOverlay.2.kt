package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.FrequentFolderChange
import com.jalnetra.photo.data.isAllowedMediaMovePath
import com.jalnetra.photo.data.moveFrequentFolderPaths
import com.jalnetra.photo.domain.MediaType

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>) = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>) = state.value

private fun readFlagC(state: MutableState<Boolean>) = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaths(state: MutableState<List<String>>) = state.value

private fun writePaths(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun confirmTo(
    noOp: Boolean,
    mediaType: MediaType,
    context: android.content.Context,
    includeMoviesFolder: Boolean,
    onConfirm: (String?, List<String>) -> Unit,
    currentPath: List<String>,
    destinationPath: String?
) {
    // When noOp is set, neither the toast nor onConfirm fires.
    if (noOp) return
    // A null or blank destination skips the path check and reaches onConfirm as null; only a
    // non-blank path outside the allowed roots is rejected, with a toast and no callback.
    if (!destinationPath.isNullOrBlank() && !isAllowedMediaMovePath(destinationPath, mediaType)) {
        android.widget.Toast.makeText(
            context,
            "此目录不支持移入，请选择 DCIM、Pictures${if (includeMoviesFolder) "、Movies" else ""} 下的文件夹",
            android.widget.Toast.LENGTH_LONG
        ).show()
        return
    }
    // A blank or missing destination is passed on as null
    val normalized = destinationPath?.let { normalizeFolderPath(it) }?.takeIf { it.isNotBlank() }
    onConfirm(normalized, currentPath)
}

private fun toggleFrequent(
    mediaType: MediaType,
    context: android.content.Context,
    currentPath: MutableState<List<String>>,
    destinationPath: String
) {
    // A disallowed path is ignored silently, so the store and the shown list stay unchanged.
    if (!isAllowedMediaMovePath(destinationPath, mediaType)) return
    when (val change = AlbumFolderStore.toggleFrequentFolder(context, destinationPath, mediaType)) {
        is FrequentFolderChange.Updated -> writePaths(currentPath, change.paths)
        // On LimitReached the shown list is not rewritten, so it keeps its previous contents.
        FrequentFolderChange.LimitReached ->
            android.widget.Toast.makeText(
                context,
                "常用归纳最多可固定 8 个文件夹",
                android.widget.Toast.LENGTH_SHORT
            ).show()
    }
}

private fun moveFrequent(
    context: android.content.Context,
    mediaType: MediaType,
    currentPath: MutableState<List<String>>,
    destinationPath: String,
    toIndex: Int
) {
    val updated = moveFrequentFolderPaths(readPaths(currentPath), destinationPath, toIndex)
    writePaths(currentPath, updated)
    // The store gets the same reordered list just written to the state, so both hold the same
    // order.
    AlbumFolderStore.setFrequentFolders(context, updated, mediaType)
}
