/*
 * Builds the small screenshot-text-search controls and the caption lines shown under search
 * results. ScreenshotSearchControls compares the media list with stored recognition rows to show
 * progress, and toggles or clears recognition through ScreenshotTextIndex, using a confirm dialog
 * for enabling and for clearing. SearchMatchCaptions reads an AlbumSearchMatch and decides which
 * caption lines to show. ScreenshotTextSnippet adds a tappable snippet that opens the full
 * recognized text in a dialog. Every line goes through SearchCaptionLine, which compacts the text
 * and highlights matches of the query in the accent colour.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ShortText
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.local.ScreenshotTextEntity
import com.jalnetra.photo.data.ocr.ScreenshotTextIndex
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import kotlinx.coroutines.launch

/** 「截图文字搜索」小字开关：识别进度 + 文字开关 + 隐私说明。 */
@Composable
fun ScreenshotSearchControls(
    items: List<MediaItem>,
    rows: List<ScreenshotTextEntity>,
) {
    val context = LocalContext.current
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val revision by ScreenshotTextIndex.settingsRevision.collectAsState()
    // The enabled flag comes from a plain call, not a flow, so keying remember on revision forces
    // a fresh read whenever settingsRevision emits; without the key the first value would stick.
    val enabled = remember(revision) { ScreenshotTextIndex.enabled(context) }
    val running by ScreenshotTextIndex.running.collectAsState()
    val scope = rememberCoroutineScope()
    var showEnable by remember { mutableStateOf(false) }
    var showClear by remember { mutableStateOf(false) }

    // signature 不匹配的行等同未识别。
    val recognized = remember(items, rows) {
        // If two rows share a mediaUri, associateBy keeps the last one. Items are looked up by
        // uri.toString(), so the stored key must use that same string form.
        val byUri = rows.associateBy { it.mediaUri }
        items.filter { it.isScreenshot }
            .count { item ->
                val row = byUri[item.uri.toString()]
                // A screenshot counts only when its row is COMPLETE and its stored signature
                // equals the one computed now. For example, with 10 screenshots and 7 COMPLETE
                // rows of which one has a stale signature, recognized is 6.
                row != null && row.status == "COMPLETE" &&
                    row.signature == ScreenshotTextIndex.signature(item)
            }
    }
    // The total counts screenshots only, so it matches the set filtered for recognized above.
    val total = items.count { it.isScreenshot }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the progress text whatever width the two action labels leave, and
            // it ellipsizes rather than pushing them off the row.
            Text(
                "已识别 $recognized/$total",
                color = chrome.muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                if (enabled) "关闭识别" else "开启识别",
                color = accent,
                fontSize = 12.sp,
                modifier = Modifier.noRippleClickable {
                    // Turning recognition off happens at once, while turning it on first goes
                    // through the confirmation dialog below.
                    if (enabled) ScreenshotTextIndex.setEnabled(context, false)
                    else showEnable = true
                },
            )
            Spacer(Modifier.width(14.dp))
            Text(
                "清除文字",
                color = accent,
                fontSize = 12.sp,
                modifier = Modifier.noRippleClickable { showClear = true },
            )
        }
        // The hint appears only while enabled and behind. With total 10 and recognized 6 it reads
        // "还有 4 张…" unless a run is in progress.
        if (enabled && recognized < total) {
            Text(
                if (running) "正在本机识别，请保持应用在前台"
                else "还有 ${total - recognized} 张未识别或读取失败",
                color = chrome.muted,
                fontSize = 12.sp,
            )
        }
    }

    // The dialog closes only through confirm or dismiss, and both reset showEnable.
    if (showEnable) {
        AppMessageDialog(
            title = "开启截图文字搜索",
            body = "在本机识别截图中的中文和英文，图片及识别文字不会上传。开启后先分析历史截图，之后在前台自动识别新增截图。",
            confirmText = "开启",
            onConfirm = {
                ScreenshotTextIndex.setEnabled(context, true)
                showEnable = false
            },
            onDismiss = { showEnable = false },
            dismissText = "取消",
        )
    }
    // clear is a suspend call launched in the composition's scope, and the dialog closes right
    // away without waiting for it to finish.
    if (showClear) {
        AppMessageDialog(
            title = "清除已识别的文字？",
            body = "会关掉自动识别，并删掉已经认出来的字。照片和你打的标签不会变。",
            confirmText = "清除",
            onConfirm = {
                scope.launch { ScreenshotTextIndex.clear(context) }
                showClear = false
            },
            onDismiss = { showClear = false },
            dismissText = "取消",
        )
    }
}

/** 标签、备注和文件名命中的搜索说明；识别文字只显示命中局部。 */
@Composable
fun SearchMatchCaptions(
    match: AlbumSearchMatch,
    fullText: String? = null,
    showTags: Boolean = true,
    showFilename: Boolean = true,
    query: String = "",
) {
    val snippet = match.textSnippet
    val noteSnippet = match.noteSnippet
    val hasTags = showTags && match.matchedTags.isNotEmpty()
    // The filename line shows only when the name matched and no tag, text or note matched, so it
    // acts as a fallback reason.
    val hasFilename = showFilename && match.nameMatch && match.matchedTags.isEmpty() &&
        snippet == null && noteSnippet == null
    // When nothing would render, the function returns before emitting the padded Column, so the
    // result card gets no empty gap. A text snippet without fullText counts as nothing.
    if (!hasTags && (snippet == null || fullText == null) && noteSnippet == null && !hasFilename) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 6.dp, end = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Matched tags are joined with "、" into a single line.
        if (hasTags) {
            SearchCaptionLine(
                text = match.matchedTags.joinToString("、"),
                query = query,
                icon = Icons.Rounded.Sell,
                contentDescription = "匹配标签",
                maxLines = 1,
            )
        }
        if (noteSnippet != null) {
            SearchCaptionLine(
                text = noteSnippet,
                query = query,
                icon = Icons.Outlined.EditNote,
                contentDescription = "备注",
            )
        }
        // A text snippet needs the full text as well, because tapping it opens the whole text.
        if (fullText != null && snippet != null) {
            ScreenshotTextSnippet(fullText, snippet, query)
        }
        if (hasFilename) {
            // The query is empty here, so the fixed label is never highlighted.
            SearchCaptionLine(
                text = "文件名",
                query = "",
                icon = Icons.Rounded.Description,
                contentDescription = "文件名",
                maxLines = 1,
            )
        }
    }
}

/** 识别文字摘要，点击后弹窗查看全文。 */
@Composable
fun ScreenshotTextSnippet(fullText: String, snippet: String, query: String = "") {
    // open is held per snippet, so each result controls its own dialog.
    var open by remember { mutableStateOf(false) }
    val clip = LocalClipboardManager.current
    SearchCaptionLine(
        text = snippet,
        query = query,
        icon = Icons.AutoMirrored.Rounded.ShortText,
        contentDescription = "识别文字，点击查看全文",
        modifier = Modifier.noRippleClickable { open = true },
    )
    if (open) {
        Dialog(onDismissRequest = { open = false }) {
            AppDialogSurface(
                title = "识别文字",
                content = { FullTextContent(fullText) },
                actions = { FullTextActions(clip, fullText) { open = false } },
            )
        }
    }
}

/**
 * Draws one caption row: a small muted icon beside up to maxLines of text, with each query match
 * shown in the accent colour and semibold.
 */
@Composable
private fun SearchCaptionLine(
    text: String,
    query: String,
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Highlighting runs on the compacted text, so the match ranges come from displayText and not
    // from the raw input.
    val displayText = remember(text) { compactSearchCaption(text) }
    val highlighted = remember(displayText, query, accent) {
        buildAnnotatedString {
            append(displayText)
            // The ranges are inclusive IntRanges, while addStyle takes an exclusive end. A range
            // of 3..5 therefore becomes addStyle(3, 6) and styles characters 3, 4 and 5.
            searchCaptionMatchRanges(displayText, query).forEach { range ->
                addStyle(
                    SpanStyle(color = accent, fontWeight = FontWeight.SemiBold),
                    range.first,
                    range.last + 1,
                )
            }
        }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 1dp top padding on the 12dp icon lines it up with the first line of the 11sp text.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(12.dp),
            tint = chrome.muted.copy(alpha = 0.8f),
        )
        Text(
            text = highlighted,
            modifier = Modifier.weight(1f),
            color = chrome.onBackground.copy(alpha = 0.78f),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = 11.sp,
                lineHeight = 15.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
