/*
 * Either an updated list of frequent folder paths or a limit signal.
 */
package com.jalnetra.photo.data

sealed class FrequentFolderChange {
    data class Updated(val paths: List<String>) : FrequentFolderChange()

    data object LimitReached : FrequentFolderChange()
}
