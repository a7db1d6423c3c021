/*
 * Shows a read-only preview of a smart selection plan for groups of similar photos, under a short
 * notice and above a summary line and two action buttons. Each group card checks every photo's URI
 * string against that group's entry in plan.deletesByGroup and labels the photo as kept or
 * suggested for deletion. The page changes no state itself: confirming and deleting are passed
 * back to the caller through the two callbacks, and the caller also owns listState.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes

// ============================================================================
// 智能选择预览
// ============================================================================

@Composable
internal fun ColumnScope.SimilaritySmartPreviewPage(
    plan: SmartSelectionPlan,
    groups: List<ReviewGroup>,
    listState: LazyListState,
    onConfirmSelection: () -> Unit,
    onDelete: () -> Unit,
) {
    // Both values come from composition locals, so the page follows the active theme; accent marks
    // kept photos and chrome.danger marks suggested deletions.
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Text(
        "当前仅预览，尚未加入待清理清单。返回可调整组数，取消不会保存本次选择。",
        color = chrome.muted, fontSize = 13.sp
    )
    // weight(1f) is why the function extends ColumnScope: the list takes whatever height remains,
    // so the summary and buttons below stay on screen however many groups there are.
    LazyColumn(
        modifier = Modifier.weight(1f),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 12.dp)
    ) {
        // Lazy list keys must be unique, so two groups sharing a key would make Compose throw at
        // runtime.
        items(groups.size, key = { idx -> groups[idx].key }) { groupIndex ->
            val group = groups[groupIndex]
            // A group with no entry in the plan gets an empty set, so every photo in it is shown
            // as kept.
            val deleteUriStrings = plan.deletesByGroup[group.key].orEmpty()

            Surface(
                shape = RoundedCornerShape(16.dp),
                color = chrome.surface
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Both counts test the same membership, so they always add up to
                    // group.photos.size; for example, 5 photos with 2 URIs in the set give "保留 3 张
                    // · 建议删除 2 张". URIs in the set that match no photo in the group are not
                    // counted.
                    val keepCnt = group.photos.count { !deleteUriStrings.contains(it.uri.toString()) }
                    val delCnt = group.photos.count { deleteUriStrings.contains(it.uri.toString()) }
                    Text(
                        "保留 $keepCnt 张 · 建议删除 $delCnt 张",
                        color = chrome.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Photos are keyed by URI string, so each URI may appear only once within
                        // a group's row.
                        items(
                            group.photos.size,
                            key = { idxP -> group.photos[idxP].uri.toString() }
                        ) { photoIndex ->
                            val photo = group.photos[photoIndex]
                            // The plan stores URIs as strings, so the Uri is converted before the
                            // lookup rather than compared directly.
                            val isToDelete = deleteUriStrings.contains(photo.uri.toString())
                            Column(
                                modifier = Modifier.width(88.dp),
                                verticalArrangement = Arrangement.spacedBy(5.dp)
                            ) {
                                MediaThumbnail(
                                    uri = photo.uri,
                                    modifier = Modifier.size(88.dp).clip(RoundedCornerShape(10.dp)),
                                    targetPx = 240
                                )
                                Text(
                                    if (isToDelete) "建议删除" else "保留",
                                    color = if (isToDelete) chrome.danger else accent,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // These totals are read from the plan as given, not summed from the per-group counts shown
    // above.
    Text(
        "${plan.groupCount} 组 · 建议清理 ${plan.deleteUris.size} 张 · 预计 ${formatBytes(plan.estimatedBytes)}",
        color = chrome.muted, fontSize = 12.sp
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Both buttons use weight(1f), so they split the row width equally and share a 50dp
        // minimum height.
        OutlinedButton(
            onClick = onConfirmSelection,
            modifier = Modifier.weight(1f).heightIn(min = 50.dp),
            shape = RoundedCornerShape(16.dp),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) { Text("加入清理清单") }

        // The filled accent style sets this button apart from the outlined one; whatever deletion
        // happens is done by the caller's onDelete.
        Button(
            onClick = onDelete,
            modifier = Modifier.weight(1f).heightIn(min = 50.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = chrome.onAccent),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) { Text("直接删除") }
    }
}
