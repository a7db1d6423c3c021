package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.ThemeChrome

/** 回收站网格内容回调：把捕获的参数连同 LazyGridScope 转交给 recycleBinGridContent。 */
class RecycleBinGridContent(
    private val sections: List<*>,
    private val records: List<*>,
    private val onClose: () -> Any?,
    private val chrome: ThemeChrome,
    private val accent: Long,
    private val totalSize: Long,
    private val selectionMode: MutableState<*>,
    private val selection: MutableState<*>,
    private val showClearDialog: MutableState<*>,
    private val mediaByUri: Map<*, *>,
    private val indexByUri: Map<*, *>,
    private val previewIndex: MutableState<*>,
) : (LazyGridScope) -> Any? {

    /**
     * Forwards the captured values to recycleBinGridContent in constructor order, with the grid
     * scope appended last. Reordering either list silently swaps same-typed arguments such as
     * accent and totalSize (both Long) or the four states.
     */
    override fun invoke(scope: LazyGridScope): Any? {
        @Suppress("UNCHECKED_CAST")
        return scope.recycleBinGridContent(sections as List<Pair<String, List<OrganizeRecordEntity>>>, records as List<OrganizeRecordEntity>, { onClose() }, chrome, Color(accent.toULong()), totalSize, selectionMode as MutableState<Boolean>, selection as MutableState<Set<String>>, showClearDialog as MutableState<Boolean>, mediaByUri as Map<String, MediaItem>, indexByUri as Map<String, Int>, previewIndex as MutableState<Int>)
    }
}
