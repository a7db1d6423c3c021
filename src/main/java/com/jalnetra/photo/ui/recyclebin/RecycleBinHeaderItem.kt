/*
 * Draws the header row of a recycle-bin grid, which switches between two layouts: a normal title
 * with item count, total size and a clear button, and a multi-select title with a selected count
 * and a select-all toggle. The caller passes in the records and three MutableState holders. The
 * row reads these holders while composing, so a change to the mode or the selection recomposes it.
 * Its clicks write back into the same holders, so the caller sees the new mode, selection or
 * dialog request.
 */
package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.ui.components.HeaderBackButton
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * State is shared with the caller rather than owned here. multiSelectMode, selectedUris and
 * showClearDialog are written by this row and read by whatever else holds the same instances.
 */
internal class RecycleBinHeaderItem(
    private val onBack: () -> Unit,
    private val chrome: ThemeChrome,
    private val records: List<OrganizeRecordEntity>,
    private val accent: Color,
    private val totalSize: Long,
    private val multiSelectMode: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>,
    private val showClearDialog: MutableState<Boolean>
) {
    /**
     * Declared as an extension on LazyGridItemScope so it can be called inside a lazy grid item
     * block.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In multi-select mode, back leaves the mode and drops the selection
            val onBackClick: () -> Unit = {
                if (multiSelectMode.value) {
                    // Leaving the mode and emptying the selection happen together, so the next
                    // time multi-select opens it starts with no leftover selection.
                    multiSelectMode.value = false
                    selectedUris.value = emptySet<String>()
                } else {
                    // onBack runs only outside multi-select mode, so the first back press in that
                    // mode never navigates away.
                    onBack()
                }
            }
            HeaderBackButton(onBackClick)
            Spacer(Modifier.width(12.dp))
            // The branch is chosen from multiSelectMode at composition time, so flipping the state
            // swaps the whole right-hand side of the row.
            if (multiSelectMode.value) {
                Text(
                    text = "已选 ${selectedUris.value.size}",
                    color = chrome.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                // Compares counts only. With 5 records and 3 selected it is false. With 5 selected
                // it is true. With no records and an empty selection it is also true.
                val allSelected = selectedUris.value.size == records.size
                // Toggles between the two extremes. If every record is selected it empties the
                // selection; otherwise it replaces the selection with every record's mediaUri,
                // collected into a set.
                val clearSelection = {
                    selectedUris.value = if (allSelected) emptySet<String>() else records.map { it.mediaUri }.toSet()
                }
                Box(
                    modifier = Modifier
                        .background(accent.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                        .noRippleClickable(clearSelection)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // The label follows the same allSelected flag as the click action, so the text
                    // always names what a tap will do.
                    Text(
                        text = if (allSelected) "取消全选" else "全选",
                        color = accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            } else {
                Text(
                    text = "回收站",
                    color = chrome.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The count and size line is hidden when the bin is empty, so no zero-item summary
                // is shown.
                if (records.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "${records.size} 项 · ${formatBytes(totalSize)}",
                        color = chrome.muted,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.weight(1f))
                // The clear button also appears only when there are records. Tapping it only sets
                // showClearDialog to true and removes nothing itself.
                if (records.isNotEmpty()) {
                    val clearAll = { showClearDialog.value = true }
                    Box(
                        modifier = Modifier
                            .background(chrome.danger.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                            .noRippleClickable(clearAll)
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // contentDescription is null because the text label next to it already
                            // names the action.
                            Icon(
                                imageVector = Icons.Rounded.DeleteSweep,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = chrome.danger
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = "清空",
                                color = chrome.danger,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }

}
