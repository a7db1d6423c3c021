/*
 * The outcome of a folder-open attempt: the exact folder was shown, a generic request was sent, or
 * nothing could handle it.
 */
package com.jalnetra.photo.ui.util

sealed interface MediaFolderOpenResult {
    data object ExactFolderOpened : MediaFolderOpenResult

    data object OpenRequestSent : MediaFolderOpenResult

    data object Unsupported : MediaFolderOpenResult
}
