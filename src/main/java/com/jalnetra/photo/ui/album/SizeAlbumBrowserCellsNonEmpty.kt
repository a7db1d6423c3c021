/*
 * Reports whether the given list of grid cell infos has any entries.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo

internal suspend fun sizeAlbumBrowserCellsNonEmpty(cells: List<LazyGridItemInfo>): Boolean = cells.isNotEmpty()
