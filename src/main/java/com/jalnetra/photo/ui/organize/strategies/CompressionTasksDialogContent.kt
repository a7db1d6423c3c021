/*
 * Renders the body of the compression-task dialog inside a caller's ColumnScope: a row of three
 * counters, then either an empty-state card or a height-capped task list. The active, completed
 * and failed counts are passed in rather than derived from tasks here, so the caller must keep
 * them consistent with the list. Cancel, retry and mark-original callbacks go unchanged to each
 * CompressionTaskItem. Choosing a comparison writes that task into comparisonTask, a MutableState
 * shared with the caller.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.theme.warm

/**
 * Implements the composable lambda type, so an instance can be passed wherever dialog content that
 * takes a ColumnScope is expected.
 */
internal class CompressionTasksDialogContent(
    private val tasks: List<VideoCompressionTaskEntity>,
    private val chrome: ThemeChrome,
    private val listMaxHeight: Dp,
    private val context: Context,
    private val onCancel: (String) -> Unit,
    private val onRetry: (String) -> Unit,
    private val onMarkOriginal: (String) -> Unit,
    private val activeCount: Int,
    private val completedCount: Int,
    private val accent: Color,
    private val failedCount: Int,
    private val comparisonTask: MutableState<VideoCompressionTaskEntity?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        columnScope.run {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each counter gets weight 1f from the Row's scope, so the three split the row's
                // width equally with 8 dp gaps between them.
                CompressionTaskCount("进行中", activeCount, warm, Modifier.weight(1f))
                CompressionTaskCount("已完成", completedCount, accent, Modifier.weight(1f))
                CompressionTaskCount("失败", failedCount, chrome.danger, Modifier.weight(1f))
            }
            // An empty list shows a fixed placeholder card instead of an empty list, and the
            // counters above still render with whatever values were passed.
            if (tasks.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(chrome.surface)
                        .border(
                            width = 1.dp,
                            color = chrome.surfaceBorder.copy(alpha = 0.55f),
                            shape = RoundedCornerShape(16.dp),
                        )
                        .padding(vertical = 36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "暂无压缩任务", color = chrome.muted, fontSize = 13.sp)
                }
            } else {
                // heightIn caps the list at listMaxHeight, so long task lists scroll inside the
                // dialog instead of stretching it, while short lists take only their content
                // height.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = listMaxHeight),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying items by taskId keeps each row's composition state with its task when
                    // tasks are reordered or removed; taskIds must be unique, because LazyColumn
                    // rejects duplicate keys. The comparison callback stores the chosen task in
                    // comparisonTask.
                    items(
                        items = tasks,
                        key = { it.taskId },
                    ) { task ->
                        CompressionTaskItem(
                            task = task,
                            context = context,
                            onCancel = onCancel,
                            onRetry = onRetry,
                            onMarkOriginal = onMarkOriginal,
                            onComparison = { comparisonTask.value = it },
                        )
                    }
                }
            }
        }
    }
}
