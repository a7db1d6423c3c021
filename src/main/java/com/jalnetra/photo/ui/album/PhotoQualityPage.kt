/*
 * Shows photos flagged by a quality check and lets the user preview, keep or delete each one.
 * Stored analysis rows arrive from the DAO as a flow. Only rows whose signature still matches a
 * current media item are kept, and their pending rows are grouped into three categories sorted by
 * confidence. The start and re-check buttons set pending and force flags, which are saved both
 * across recreation and in shared preferences. A lifecycle-bound effect then runs
 * PhotoQualityCheck.analyze and clears the flags once it returns or throws, while progress and
 * message come from that object's state flows.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.quality.PhotoQualityCheck
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PhotoQualityPage(
    media: List<MediaItem>,
    onBack: () -> Unit,
    onPreview: (MediaItem) -> Unit,
    onDelete: (MediaItem) -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered per context, so recomposition reuses one DAO instead of calling getInstance on
    // every frame.
    val dao = remember(ctx) { AppDatabase.getInstance(ctx).mediaAnalysisDao() }
    // Starts as an empty list until the flow first emits, so the first frame has no results.
    val allEntities by dao.observeQuality().collectAsState(initial = emptyList())
    val progress by PhotoQualityCheck.progress.collectAsState()
    val message by PhotoQualityCheck.message.collectAsState()
    val prefs = remember(ctx) { ctx.getSharedPreferences("quality_check", Context.MODE_PRIVATE) }
    // Read first from preferences, so a check requested before the process ended is resumed on the
    // next visit. rememberSaveable keeps the value across configuration changes.
    var pending by rememberSaveable { mutableStateOf(prefs.getBoolean("pending", false)) }
    // Passed as analyze's force argument; only the re-check button sets it to true.
    var force by rememberSaveable { mutableStateOf(prefs.getBoolean("forceRebuild", false)) }
    // Held with plain remember, so an error message is lost on recreation, unlike the two flags.
    var failure by remember { mutableStateOf<String?>(null) }
    // Rows appear only when this matches one of the keys in categories.
    var currentCategory by rememberSaveable { mutableStateOf("BLUR") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    BackHandler(onBack = onBack)

    // Runs the requested check only while the page is at least started.
    LaunchedEffect(pending, force, media, lifecycleOwner) {
        // The effect restarts whenever pending, force, media or the owner changes. If pending is
        // false it exits at once, and a media change during a run cancels that run and starts it
        // again with the new list.
        if (!pending) return@LaunchedEffect
        // Suspends until STARTED, cancels the block when the page stops, and runs it again from
        // the beginning on the next start.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                PhotoQualityCheck.analyze(context = ctx, items = media, force = force)
                failure = null
            } catch (e: CancellationException) {
                // Rethrown so a stop or leaving the page cancels quietly, without recording a
                // failure and without clearing the pending flags below.
                throw e
            } catch (e: Exception) {
                // A null message leaves failure null, so nothing is shown for that error.
                failure = e.message
            }
            // Flags are cleared after success and failure alike, so a failed run is not retried
            // automatically. Setting pending to false also changes an effect key, which restarts
            // the effect and makes it exit at the first check.
            force = false
            pending = false
            prefs.edit().putBoolean("pending", false).putBoolean("forceRebuild", false).apply()
        }
    }

    // Keyed by the URI string, because rows store mediaUri as a string. If two items share a URI,
    // associateBy keeps the last one.
    val mediaByUri = remember(media) { media.associateBy { it.uri.toString() } }
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val visible = PhotoQualityCheck.visibleInUi()
    // Only results whose stored signature still matches the current media item are shown.
    val results = remember(allEntities, mediaByUri) {
        // Rows whose media item is gone, or whose signature no longer equals
        // PhotoQualityCheck.signature of that item, are dropped.
        allEntities.filter { row ->
            mediaByUri[row.mediaUri]?.let { PhotoQualityCheck.signature(it) == row.signature } == true
        }
    }
    // Only PENDING rows are listed. After keep writes KEEP, the DAO flow emits again and that row
    // drops out.
    val pendingAll = results.filter { it.decision == "PENDING" }
    val categories = listOf("BLUR" to "疑似模糊", "EXPOSURE" to "曝光异常", "ACCIDENTAL" to "疑似误拍")
    // The comparator passes b first, which gives descending confidence, e.g. 0.9, 0.5, 0.3.
    val rows = pendingAll
        .filter { it.category == currentCategory }
        .sortedWith { a, b -> compareValues(b.confidence, a.confidence) }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(chrome.surface),
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = chrome.onBackground)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text("照片质量", color = chrome.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("发现画面问题，留下满意的照片", color = chrome.muted, fontSize = 12.sp)
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(chrome.surface).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (pending) {
                        // Shown only while a check is pending and progress is non-null; the pair
                        // destructures into done and total.
                        progress?.let { (done, total) ->
                            Text("$done / $total", color = chrome.onBackground, fontSize = 14.sp)
                        }
                    }
                    message?.takeIf { it.isNotBlank() }?.let { Text(it, color = chrome.muted, fontSize = 12.sp) }
                    failure?.let { Text(it, color = accent, fontSize = 12.sp) }
                    // visible gates both the result count and the whole results section below.
                    if (visible) {
                        Text("${results.size}", color = chrome.muted, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // If pending is already true, setting it again changes no effect key, so a
                        // running check is not restarted.
                        QualityAction("开始检查", accent, Modifier.weight(1f)) {
                            failure = null
                            pending = true
                            prefs.edit().putBoolean("pending", true).apply()
                        }
                        // While a plain check is running, switching force to true changes an
                        // effect key, which cancels that run and starts a forced one.
                        QualityAction("重新检查", accent, Modifier.weight(1f)) {
                            failure = null
                            force = true
                            pending = true
                            prefs.edit().putBoolean("pending", true).putBoolean("forceRebuild", true).apply()
                        }
                    }
                }
            }
            if (visible) {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        categories.forEach { (key, title) ->
                            val count = pendingAll.count { it.category == key }
                            QualityAction(
                                "$title $count",
                                if (currentCategory == key) accent else chrome.muted,
                                Modifier.weight(1f),
                            ) { currentCategory = key }
                        }
                    }
                }
                item {
                    Text("共 ${rows.size} 张", color = chrome.muted, fontSize = 12.sp)
                }
                if (rows.isEmpty()) {
                    item {
                        Text(
                            if (pending || results.isEmpty()) "还没有检查结果" else "暂无需要处理的照片",
                            color = chrome.muted,
                            fontSize = 14.sp,
                        )
                    }
                }
                // Keyed by mediaUri, so a row keeps its identity when the list is re-sorted or
                // shrinks.
                items(rows, key = { it.mediaUri }) { row ->
                    val item = mediaByUri[row.mediaUri]
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(chrome.surface).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Truncated toward zero, so 0.876 shows as 87%.
                        Text("${(row.confidence * 100).toInt()}%", color = chrome.onBackground, fontSize = 14.sp)
                        confidenceHint(row.confidence)?.let { Text(it, color = chrome.muted, fontSize = 12.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            QualityAction("查看", accent, Modifier.weight(1f)) { item?.let(onPreview) }
                            QualityAction("保留", accent, Modifier.weight(1f)) {
                                // Runs in the page's coroutine scope. Delete, by contrast, only
                                // hands the item to onDelete and writes nothing here.
                                scope.launch { dao.updateDecision(row.mediaUri, "KEEP") }
                            }
                            QualityAction("删除", accent, Modifier.weight(1f)) { item?.let(onDelete) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 0.80 and above reads as obvious, and 0.01 through 0.44 inclusive asks the user to check the
 * original. Anything else, such as 0.6, 0.445 or values below 0.01, gets no hint.
 */
private fun confidenceHint(confidence: Double): String? = when {
    confidence >= 0.80 -> "较明显"
    confidence in 0.01..0.44 -> "不太确定，请看原图"
    else -> null
}

/**
 * Draws the label in the given color over the same color at 10% alpha, at a fixed 40dp height with
 * one line of text.
 */
@Composable
private fun QualityAction(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    TextButton(
        onClick,
        modifier.height(40.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = color, containerColor = color.copy(alpha = 0.1f)),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) { Text(label, fontSize = 12.sp, maxLines = 1) }
}
