/*
 * UI pieces and helpers for the large-video screen. They include a size-threshold picker, a
 * compression-profile picker, the compression task list with per-task cards and a before/after
 * dialog, and a detail dialog for one compressed copy. Helpers open the output folder, play an
 * output and move a previewed video into an album. Task status is a plain string compared with
 * "QUEUED", "RUNNING", "COMPLETE" and "FAILED". Cards, counts and action sets branch on it, and
 * any other value is treated as cancelled. Several dialogs take their content and click handlers
 * from builder functions that return lambdas, which are then invoked.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.data.MediaAccess
import com.jalnetra.photo.data.VideoCompressionOutput
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppDialogActions
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable
import com.jalnetra.photo.ui.util.openMediaFolder

/** Where compressed copies are written. */
internal val COMPRESSED_VIDEO_FOLDER: String = VideoCompressionOutput.getRelativePath()

/** One line of the compression UI trail in the app log. */
internal fun recordCompressionUi(message: String) = AppLogger.log("CompressionUi", message)

/** True when this result is the completed copy of [item] and its output still opens. */
internal fun VideoCompressionTaskEntity.isActiveDuplicate(item: MediaItem, context: Context): Boolean =
    sourceUri == item.uri.toString() && status == "COMPLETE" && outputUri.isNotBlank() &&
        MediaAccess.canOpen(context, Uri.parse(outputUri))

/**
 * Opens the fixed output folder from COMPRESSED_VIDEO_FOLDER; the result of openMediaFolder is
 * ignored here.
 */
internal fun openCompressedVideoFolder(context: Context) { openMediaFolder(context, COMPRESSED_VIDEO_FOLDER) }

/**
 * Dismisses first, so the dialog is gone before the folder view opens.
 */
internal fun openFolder(onDismiss: () -> Unit, context: Context) { onDismiss(); openCompressedVideoFolder(context) }

/** Hands the output to a video player; false when none can take it. */
internal fun viewCompressedVideo(context: Context, outputUri: String): Boolean =
    outputUri.isNotBlank() && try {
        // The read-grant flag lets the receiving player read the content uri, and NEW_TASK lets
        // the call start from a non-Activity context. A blank uri returns false before any start
        // is tried. Only ActivityNotFoundException is turned into false; any other exception
        // propagates.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(outputUri), "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

/** Moves and tags the previewed video, then reports the updated album list. */
internal suspend fun saveOrganizedVideoToFolder(
    context: Context,
    target: MediaItem,
    folderName: String?,
    tags: List<String>,
    items: List<MediaItem>,
    onDone: () -> Unit,
    onFolders: (List<String>) -> Unit,
) {
    // A state seeded with the target is handed to moveAndTag and read afterwards. onDone runs only
    // when it comes back null.
    val organizeTarget = mutableStateOf<MediaItem?>(target)
    // Passes the video album folders as they are stored before the move.
    moveAndTag(context, target, tags, folderName, items, organizeTarget, mutableStateOf(AlbumFolderStore.get(context, MediaType.VIDEO)))
    if (organizeTarget.value == null) onDone()
    // The folder list is re-read after the move and reported whether or not onDone ran, so a newly
    // created folder is included.
    onFolders(AlbumFolderStore.get(context, MediaType.VIDEO))
}

/**
 * Sizes in MB; 1024 and 2048 show as "1G" and "2G".
 */
private val thresholdChoices = listOf(50, 100, 200, 500, 1024, 2048)

/** Size threshold from a fixed set of steps; the view model clamps what it stores. */
@Composable
internal fun ThresholdDialog(thresholdMb: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    // The local choice resets whenever thresholdMb changes. A value not in the list highlights no
    // chip, but confirm still sends it back unchanged.
    var value by remember(thresholdMb) { mutableIntStateOf(thresholdMb) }
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "超大视频阈值",
            message = "只列出不小于此大小的视频",
            onClose = onDismiss,
            content = {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Integer division for the G label, so only whole-GB steps read correctly.
                    thresholdChoices.forEach { mb ->
                        Text(
                            if (mb >= 1024) "${mb / 1024}G" else "${mb}M",
                            color = if (mb == value) accent else chrome.onBackground,
                            fontSize = 13.sp,
                            fontWeight = if (mb == value) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                                .background(if (mb == value) accent.copy(alpha = 0.14f) else chrome.surface)
                                .noRippleClickable { value = mb }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        )
                    }
                }
            },
            actions = { AppDialogActions(confirmLabel = "确定", onConfirm = { onConfirm(value) }, dismissLabel = "取消", onDismissAction = onDismiss) },
        )
    }
}

@Composable
internal fun CompressionProfileDialog(targets: List<MediaItem>, onDismiss: () -> Unit, onConfirm: (CompressionProfile) -> Unit) {
    val chrome = LocalThemeChrome.current
    // The default comes from the first target's recommended profile, or BALANCED when there are no
    // targets. It is reset when the targets list changes.
    val selected = remember(targets) { mutableStateOf(targets.firstOrNull()?.let { CompressionProfile.recommendedFor(it) } ?: CompressionProfile.BALANCED) }
    // With no targets nothing is shown. The remember above runs first, so state is created on
    // every composition whatever the list holds.
    val sample = targets.firstOrNull() ?: return
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "选择压缩方案",
            onClose = onDismiss,
            content = compressionProfileContent(chrome, targets, targets.sumOf { it.size }, sample, selected),
            actions = compressionProfileActions(onConfirm, onDismiss, selected),
        )
    }
}

@Composable
internal fun ProfileSummaryStat(value: String, label: String, modifier: Modifier) {
    val chrome = LocalThemeChrome.current
    // A value over its smaller muted label, centred in whatever width the caller's modifier gives.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = chrome.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = chrome.muted, fontSize = 12.sp)
    }
}

/**
 * Joins two formatted sizes with " ~ " as a low-to-high estimate.
 */
internal fun estimateRangeText(low: Long, high: Long): String = "${formatBytes(low)} ~ ${formatBytes(high)}"

@Composable
internal fun CompressionProfileChoice(
    title: String,
    description: String,
    chip: String,
    estimate: String,
    saved: String,
    accent: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accentColor = LocalAppAccent.current
    // Selection tints and borders the card in the accent colour. The separate accent flag only
    // colours the title.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (selected) accentColor.copy(alpha = 0.14f) else chrome.surface)
            .border(1.dp, if (selected) accentColor else chrome.surfaceBorder.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
            .noRippleClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = if (accent) accentColor else chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(chip, color = chrome.muted, fontSize = 12.sp)
        }
        Text(description, color = chrome.muted, fontSize = 12.sp)
        Text("预计 $estimate · 可省 $saved", color = chrome.onBackground, fontSize = 12.sp)
    }
}

/** The task list with counts; a tapped finished task opens a before/after comparison. */
@Composable
internal fun CompressionTasksDialog(
    tasks: List<VideoCompressionTaskEntity>,
    onDismiss: () -> Unit,
    onCancel: (String) -> Unit,
    onRetry: (String) -> Unit,
    onClear: () -> Unit,
    onMarkOriginal: (String) -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val context = LocalContext.current
    // Non-null while the before/after dialog is open; the content sets it through the task items'
    // comparison callback.
    val comparisonTask = remember { mutableStateOf<VideoCompressionTaskEntity?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "压缩任务",
            onClose = onDismiss,
            content = {
                CompressionTasksDialogContent(
                    tasks, chrome, (LocalConfiguration.current.screenHeightDp * 0.5f).dp, context, onCancel, onRetry, onMarkOriginal,
                    tasks.count { it.status == "QUEUED" || it.status == "RUNNING" }, tasks.count { it.status == "COMPLETE" },
                    LocalAppAccent.current, tasks.count { it.status == "FAILED" }, comparisonTask,
                )(this)
            },
            actions = { CompressionTasksDialogActions(onDismiss, tasks, onClear)() },
        )
    }
    // Drawn after the list dialog so it shows above it. Confirm closes it first, then builds the
    // play action for the task and calls it straight away.
    comparisonTask.value?.let { task ->
        AppMessageDialog(
            title = task.sourceName,
            message = "原视频 ${formatBytes(task.sourceSize)} → 压缩版 ${formatBytes(task.actualOutputSize)}",
            confirmText = "查看压缩版",
            onConfirm = { comparisonTask.value = null; viewCompressedVideoAction(context, task)() },
            dismissText = "关闭",
            onDismiss = { comparisonTask.value = null },
        )
    }
}

@Composable
internal fun CompressionTaskCount(label: String, count: Int, color: Color, modifier: Modifier) {
    val chrome = LocalThemeChrome.current
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(chrome.surface).padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The count is drawn large in the caller's colour, above its muted label.
        Text("$count", color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = chrome.muted, fontSize = 12.sp)
    }
}

@Composable
internal fun CompressionTaskItem(
    task: VideoCompressionTaskEntity,
    context: Context,
    onCancel: (String) -> Unit,
    onRetry: (String) -> Unit,
    onMarkOriginal: (String) -> Unit,
    onComparison: (VideoCompressionTaskEntity) -> Unit,
) {
    // Only a completed task opens the comparison on tap; taps on other cards do nothing.
    // onLongClick is wired by the card to its open-folder text, not to a long press.
    CompressionTaskCard(
        task = task,
        onClick = { if (task.status == "COMPLETE") onComparison(task) },
        onLongClick = openCompressedFolderAction(context),
        onOpenVideoSettings = viewCompressedVideoAction(context, task),
        onCancel = cancelTaskAction(onCancel, task),
        onRetry = retryTaskAction(onRetry, task),
        onMarkOriginal = markOriginalAction(onMarkOriginal, task),
    )
}

/** One task: name, state and the actions its state allows. */
@Composable
internal fun CompressionTaskCard(
    task: VideoCompressionTaskEntity,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onOpenVideoSettings: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onMarkOriginal: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(chrome.surface).noRippleClickable(onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(task.sourceName, color = chrome.onBackground, fontSize = 14.sp, maxLines = 1)
        // RUNNING shows progress as a percentage and COMPLETE shows source size → output size. Any
        // unlisted status reads as cancelled.
        Text(
            when (task.status) {
                "QUEUED" -> "等待中"
                "RUNNING" -> "压缩中 ${task.progress}%"
                "COMPLETE" -> "${formatBytes(task.sourceSize)} → ${formatBytes(task.actualOutputSize)}"
                "FAILED" -> "失败"
                else -> "已取消"
            },
            color = if (task.status == "FAILED") chrome.danger else chrome.muted,
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Actions follow the status: queued or running can be cancelled, complete offers play,
            // open folder and delete original, and everything else, including FAILED, offers
            // retry.
            when (task.status) {
                "QUEUED", "RUNNING" -> Text("取消", color = chrome.danger, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onCancel))
                "COMPLETE" -> {
                    Text("播放", color = accent, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onOpenVideoSettings))
                    Text("打开文件夹", color = accent, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onLongClick))
                    Text("删除原视频", color = chrome.danger, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onMarkOriginal))
                }
                else -> Text("重试", color = accent, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onRetry))
            }
        }
    }
}

@Composable
internal fun CompressedVideoDetailDialog(task: VideoCompressionTaskEntity, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        // The confirm slot is the delete action in the danger tone, while close only dismisses.
        AppDialogSurface(
            title = "压缩版详情",
            onClose = onDismiss,
            content = {
                CompressedVideoDetailContent(
                    chrome, task, (task.sourceSize - task.actualOutputSize).coerceAtLeast(0L),
                    CompressionProfile.entries.firstOrNull { it.name == task.profile }?.label ?: task.profile,
                )
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("播放", color = LocalAppAccent.current, fontSize = 13.sp, modifier = Modifier.noRippleClickable(viewCompressedVideoAction(context, task)))
                    Text("打开文件夹", color = LocalAppAccent.current, fontSize = 13.sp, modifier = Modifier.noRippleClickable(CompressedVideoDetailDialogOpenFolder(onDismiss, context)))
                }
            },
            actions = { AppDialogActions(confirmLabel = "删除压缩版", onConfirm = onDelete, dismissLabel = "关闭", onDismissAction = onDismiss, tone = com.jalnetra.photo.ui.components.AppDialogTone.DANGER) },
        )
    }
}

@Composable
internal fun CompressedDetailRow(label: String, value: String) {
    val chrome = LocalThemeChrome.current
    // Label on the left and value pushed to the right edge, with at least 12 dp between them.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = chrome.muted, fontSize = 13.sp)
        Text(value, color = chrome.onBackground, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
    }
}
