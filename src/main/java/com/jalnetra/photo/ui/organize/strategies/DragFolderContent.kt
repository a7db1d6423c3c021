/*
 * Callable composable object that draws the drag-folder strip across the full width. It shows the
 * current folder paths with drag marked active and passes the shared pointer through.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jalnetra.photo.ui.organize.components.DragFolderPointer
import com.jalnetra.photo.ui.organize.components.DragFolderStrip

private class DragFolderContent(
    private val dragFolderPointer: DragFolderPointer,
    private val dragFolderPaths: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke() {
        // Reading dragFolderPaths.value during composition makes the strip recompose whenever the
        // path list changes.
        DragFolderStrip(
            paths = dragFolderPaths.value,
            dragActive = true,
            pointer = dragFolderPointer,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
