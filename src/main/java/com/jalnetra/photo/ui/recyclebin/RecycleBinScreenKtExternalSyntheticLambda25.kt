package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.ThemeChrome

/** 回收站网格内容回调：把捕获的参数连同 LazyGridScope 转交给 recycleBinGridContent。 */
class RecycleBinScreenKtExternalSyntheticLambda25(
    private val firstList: List<*>,
    private val secondList: List<*>,
    private val callback: () -> Any?,
    private val chrome: ThemeChrome,
    private val firstColor: Long,
    private val secondColor: Long,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val fourthState: MutableState<*>,
) : (LazyGridScope) -> Any? {

    /**
     * Forwards the captured values to recycleBinGridContent in constructor order, with the grid
     * scope appended last. Reordering either list silently swaps same-typed arguments such as the
     * two colors or the four states.
     */
    override fun invoke(scope: LazyGridScope): Any? {
        @Suppress("UNCHECKED_CAST")
        return scope.recycleBinGridContent(firstList as List<Pair<String, List<OrganizeRecordEntity>>>, secondList as List<OrganizeRecordEntity>, { callback() }, chrome, Color(firstColor.toULong()), secondColor, firstState as MutableState<Boolean>, secondState as MutableState<Set<String>>, thirdState as MutableState<Boolean>, firstMap as Map<String, MediaItem>, secondMap as Map<String, Int>, fourthState as MutableState<Int>)
    }
}
