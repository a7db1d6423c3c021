/*
 * Shows the organize-record history as a date-grouped, four-column thumbnail grid with status
 * filter chips, and replaces the whole screen with a full-screen preview when a cell is tapped.
 * Records are filtered by the chosen OrganizedFilter, grouped by the relativeDate label of
 * organizedAt, and joined to MediaItems by URI string. Records whose media is not in mediaItems
 * still get a grid cell with a "removed" placeholder but are left out of the preview. previewIndex
 * is the only state linking grid and preview: non-null opens the preview, and back sets it to
 * null.
 */
package com.jalnetra.photo.ui.organized

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.organize.components.ImagePreviewMode
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.paper
import com.jalnetra.photo.ui.theme.warm
import com.jalnetra.photo.ui.util.noRippleClickable
import com.jalnetra.photo.ui.util.relativeDate

@Composable
fun OrganizedHistoryScreen(
    records: List<OrganizeRecordEntity>,
    mediaItems: List<MediaItem>,
    onBack: () -> Unit,
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Keyed by uri.toString() because records store mediaUri as a string; if two items share a
    // URI, associateBy keeps the last one.
    val mediaByUri = remember(mediaItems) { mediaItems.associateBy { it.uri.toString() } }

    var filter by remember { mutableStateOf(OrganizedFilter.ALL) }
    // Null shows the list; otherwise this is a position in previewList, not in filtered.
    var previewIndex by remember { mutableStateOf<Int?>(null) }

    val filtered = remember(records, filter) {
        val s = filter.status
        // A null status means "all"; otherwise records match when their stored status string
        // equals the status name.
        records.filter { s == null || it.status == s.name }
    }
    val groups = remember(filtered) {
        // groupBy keeps first-appearance order, so headers and cells follow the order of records;
        // records with the same date label share one header.
        filtered.groupBy { relativeDate(it.organizedAt) }.toList()
    }

    // 预览只覆盖记录里仍能解析到的媒体
    val previewList = remember(filtered, mediaByUri) {
        // mapNotNull drops records with no media, so indices here differ from filtered: filtered
        // [A, B(missing), C] gives previewList [A, C], and tapping C opens index 1.
        filtered.mapNotNull { mediaByUri[it.mediaUri] }
    }
    val previewIndexByUri = remember(previewList) {
        // Lets a cell tap turn its URI into a preview position without searching; if URIs repeat,
        // toMap keeps the last index.
        previewList.mapIndexed { i, m -> m.uri.toString() to i }.toMap()
    }

    // Copied to a local val so the null check can smart-cast; a delegated var cannot be
    // smart-cast.
    val pi = previewIndex
    if (pi != null) {
        // Clamped because previewList can shrink while an index is held, for example after a
        // filter change. With size 3 and index 5, idx becomes 2. When the list is empty the range
        // is 0..0, getOrNull returns null, and the grid shows even though previewIndex stays set.
        val idx = pi.coerceIn(0, (previewList.size - 1).coerceAtLeast(0))
        val item = previewList.getOrNull(idx)
        if (item != null) {
            // onIndexChange writes the swiped position back, so a recomposition reopens the
            // preview on the same item.
            ImagePreviewMode(
                item = item,
                items = previewList,
                initialIndex = idx,
                onIndexChange = { previewIndex = it },
                onBack = { previewIndex = null },
                isVideo = item.type == MediaType.VIDEO,
            )
            // Returning early keeps the grid from being composed underneath the preview.
            return
        }
    }

    // ── 列表 ──────────────────────────────────────────────
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // 顶栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back button: a 48dp rounded square that calls onBack with no ripple.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(chrome.surface)
                    .noRippleClickable(onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = chrome.onBackground)
            }
            Spacer(Modifier.size(14.dp))
            Column {
                Text("已整理", color = chrome.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // The subtitle counts every record, not just the filtered ones.
                Text("${records.size} 项整理记录", color = chrome.muted, fontSize = 13.sp)
            }
        }

        // 分类点选
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip counts over all records, so its number stays the same when the selection
            // changes; a null status counts everything.
            OrganizedFilter.entries.forEach { f ->
                val count = if (f.status == null) records.size
                else records.count { it.status == f.status.name }
                // Selection changes the text colour and weight, the fill, and whether a border is
                // drawn.
                val selected = filter == f
                val shape = RoundedCornerShape(20.dp)
                Text(
                    text = "${f.label} $count",
                    color = if (selected) chrome.onBackground else chrome.muted,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .background(
                            if (selected) accent.copy(alpha = 0.28f) else chrome.onBackground.copy(alpha = 0.06f),
                            shape,
                        )
                        .then(if (selected) Modifier.border(1.dp, accent.copy(alpha = 0.45f), shape) else Modifier)
                        .noRippleClickable { filter = f }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // With no match, the message tells apart "no records at all" from "this category has
        // none".
        if (filtered.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(56.dp), tint = accent)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        if (records.isEmpty()) "还没有整理记录" else "没有这类记录",
                        color = chrome.onBackground, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (records.isEmpty()) "在首页或相册里整理后，会出现在这里" else "换一个分类看看",
                        color = chrome.muted, fontSize = 12.sp,
                    )
                }
            }
        } else {
            // Fixed 4 columns; the cell width comes from the column, and the cell makes itself
            // square.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each date label appears once after groupBy, so the "header_" key is unique;
                // GridItemSpan(maxLineSpan) makes the header fill a whole row.
                groups.forEach { (date, items) ->
                    item(key = "header_$date", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = date,
                            color = chrome.muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(start = 2.dp, top = 4.dp, bottom = 2.dp),
                        )
                    }
                    // Cells are keyed by mediaUri, so the grid can keep item identity while
                    // records are reordered.
                    items(items, key = { it.mediaUri }) { rec ->
                        val media = mediaByUri[rec.mediaUri]
                        OrganizedThumbCell(
                            rec = rec,
                            media = media,
                            onClick = {
                                previewIndexByUri[rec.mediaUri]?.let { previewIndex = it }
                            },
                        )
                    }
                }
            }
        }
    }
}

/** 单个缩略图：左下角角标显示整理结果（保留 / 待删除 / 归纳） */
@Composable
private fun OrganizedThumbCell(
    rec: OrganizeRecordEntity,
    media: MediaItem?,
    onClick: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    // Status strings map to badge text and colour; "DELETE" and "ALBUM" are matched exactly, and
    // any other value, unknown ones included, shows as keep in the accent colour.
    val (badge, badgeColor) = when (rec.status) {
        "DELETE" -> "待删除" to chrome.danger
        "ALBUM" -> "归纳" to warm
        else -> "保留" to LocalAppAccent.current
    }
    // fillMaxWidth plus aspectRatio(1f) makes each cell a square as wide as its grid column; the
    // clip rounds both the image and the placeholder.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(chrome.surfaceAlt)
            .noRippleClickable(onClick),
    ) {
        if (media != null) {
            MediaThumbnail(media.uri, Modifier.fillMaxSize(), 256, scale = ContentScale.Crop)
            // Videos get a centred play icon drawn over the thumbnail.
            if (media.type == MediaType.VIDEO) {
                Icon(
                    Icons.Rounded.PlayArrow, contentDescription = null,
                    tint = Color.White, modifier = Modifier.align(Alignment.Center).size(22.dp),
                )
            }
        } else {
            // Shown when the record's URI no longer matches any loaded MediaItem.
            Text("已移除", color = chrome.muted, fontSize = 10.sp, modifier = Modifier.align(Alignment.Center))
        }
        // The badge is drawn last so it sits on top. The first padding is its margin from the cell
        // corner, and the padding after background is the space inside the pill.
        Text(
            text = badge,
            color = paper,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(4.dp)
                .background(badgeColor.copy(alpha = 0.88f), RoundedCornerShape(6.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
        )
    }
}
