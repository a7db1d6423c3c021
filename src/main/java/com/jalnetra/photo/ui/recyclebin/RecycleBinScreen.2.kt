/*
 * Shows the recycle bin as a four-column grid of organize records grouped by relative date, with a
 * full-screen pager preview, multi-select restore and delete, and a clear-all confirmation. The
 * selection, preview and dialog flags live in MutableState holders that are shared with
 * recycleBinGridContent, so the grid and this function both read and change the same values. A
 * previewIndex that is in range replaces the whole screen with PreviewMode. Restore, delete and
 * clear-all only call back out, and the screen redraws when new records arrive.
 */
package com.jalnetra.photo.ui.recyclebin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import com.jalnetra.photo.ui.util.relativeDate

@Composable
fun RecycleBinScreen(
    records: List<OrganizeRecordEntity>,
    media: List<MediaItem>,
    onBack: () -> Unit,
    onRestore: (List<String>) -> Unit,
    onPermanentDelete: (List<String>) -> Unit,
    onClearAll: () -> Unit
) {
    // Records store their media URI as a string, so the lookup is keyed by uri.toString(), and it
    // is rebuilt only when the media list changes.
    val mediaByUri = remember(media) { media.associateBy { it.uri.toString() } }
    val chrome = LocalThemeChrome.current
    // The state objects are kept as well as their delegated vars because the holders themselves
    // are passed to recycleBinGridContent, which can flip selection mode, toggle URIs or open the
    // preview.
    val selectionModeState = remember { mutableStateOf(false) }
    var selectionMode by selectionModeState
    val selectedUrisState = remember { mutableStateOf(setOf<String>()) }
    var selectedUris by selectedUrisState
    // A value of -1 means no preview, and any index inside flatRecords opens PreviewMode at that
    // record.
    val previewIndexState = remember { mutableStateOf(-1) }
    var previewIndex by previewIndexState
    val showClearAllDialogState = remember { mutableStateOf(false) }
    var showClearAllDialog by showClearAllDialogState
    val gridState = rememberLazyGridState()
    // groupBy keeps labels in the order they first appear and keeps record order within each
    // label, so the grouping follows the order of the incoming records.
    val groups = remember(records) {
        records.groupBy { relativeDate(it.organizedAt) }.toList()
    }
    // Preview paging walks this flattened list, so its order is the grid's display order; records
    // labelled A, B, A flatten to A, A, B.
    val flatRecords = remember(groups) { groups.flatMap { it.second } }
    // Lets a tapped grid cell find its pager position, and if a URI appears twice, toMap keeps the
    // later index.
    val indexByUri = remember(flatRecords) {
        flatRecords.mapIndexed { index, r -> r.mediaUri to index }.toMap()
    }
    // Recomputed on every composition rather than remembered.
    val totalSize = records.sumOf { it.mediaSize }
    val accentColor = LocalAppAccent.current

    // 恢复/删除后防止 pager 越界
    LaunchedEffect(flatRecords.size) {
        // Reading previewIndex here sees the shared state, so an index changed by the pager since
        // launch is the one that gets clamped.
        if (previewIndex >= flatRecords.size) {
            previewIndex = if (flatRecords.isEmpty()) -1 else flatRecords.size - 1
        }
    }

    // 预览模式
    if (previewIndex >= 0 && previewIndex < flatRecords.size) {
        // Registered only while previewing, so back closes the preview instead of leaving the
        // screen.
        BackHandler { previewIndex = -1 }
        // In the callbacks, flatRecords.size is the size before the removal comes back. At 1 or
        // fewer, the last item is gone and the preview closes; otherwise the effect above clamps
        // the index.
        PreviewMode(
            records = flatRecords,
            initialIndex = previewIndex,
            mediaByUri = mediaByUri,
            onIndexChange = { previewIndex = it },
            onClose = { previewIndex = -1 },
            onRestore = { uri ->
                onRestore(listOf(uri))
                if (flatRecords.size <= 1) previewIndex = -1
            },
            onPermanentDelete = { uri ->
                onPermanentDelete(listOf(uri))
                if (flatRecords.size <= 1) previewIndex = -1
            }
        )
        // Returning skips the grid, the bottom bar and the clear-all dialog while a preview is
        // open.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // weight(1f) makes the grid fill the height left over above the bottom bar.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f),
            state = gridState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = {
                // 网格内容：标题与按日期分组的记录
                recycleBinGridContent(
                    groups,
                    records,
                    onBack,
                    chrome,
                    accentColor,
                    totalSize,
                    selectionModeState,
                    selectedUrisState,
                    showClearAllDialogState,
                    mediaByUri,
                    indexByUri,
                    previewIndexState
                )
            }
        )

        // 底部操作栏 — 实底按钮
        if (selectionMode && selectedUris.isNotEmpty()) {
            // Shown only in selection mode with at least one URI selected, so empty selections
            // cannot reach the callbacks.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 恢复按钮 — 实底强调色
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            color = accentColor,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .noRippleClickable {
                            // The set is copied to a list before the selection is reset. Clearing
                            // both values also hides this bar and drops the grid's selection
                            // state.
                            onRestore(selectedUris.toList())
                            selectionMode = false
                            selectedUris = emptySet()
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Rounded.Restore, null, tint = chrome.onAccent, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "恢复 (${selectedUris.size})",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = chrome.onAccent
                        )
                    }
                }

                // 删除按钮 — 半透明危险色底
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            color = chrome.danger.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .noRippleClickable {
                            // Unlike clear-all, this permanent delete runs straight away with no
                            // confirmation dialog.
                            onPermanentDelete(selectedUris.toList())
                            selectionMode = false
                            selectedUris = emptySet()
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Rounded.DeleteSweep, null, tint = chrome.danger, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "删除 (${selectedUris.size})",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = chrome.danger
                        )
                    }
                }
            }
        }
    }

    // 清空确认
    if (showClearAllDialog) {
        // Placed after the Column so it draws over the grid. The count in the message comes from
        // records.size, and confirming calls onClearAll before hiding the dialog.
        AppMessageDialog(
            title = "清空回收站",
            message = "将删除回收站中的 ${records.size} 项，删除后无法在轻相册内恢复。部分手机仍会将文件保留在系统相册的“最近删除”中。如需立即释放空间，请前往系统相册清空。",
            confirmText = "确认清空",
            dismissText = "取消",
            tone = AppDialogTone.DANGER,
            onConfirm = { onClearAll(); showClearAllDialog = false },
            onDismiss = { showClearAllDialog = false }
        )
    }
}
