/*
 * Renders the organize-results section as a header above a row of stat tiles: favorites always,
 * recycle bin only when enabled. Every input arrives as a Compose State, and reading each .value
 * inside invoke makes the section recompose when that state changes. Both tiles show a loading
 * text first, then an empty message or a count, and preview at most the first three items. Taps
 * are forwarded to the two callbacks.
 */
package com.jalnetra.photo.ui.home

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoDelete
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.SectionHeader
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.formatBytes

/**
 * The owner supplies the theme colors, the navigation callbacks and the state holders, and renders
 * the section by calling invoke.
 */
internal class HomeScreenResultsItem(
    private val accent: Color,
    private val chrome: ThemeChrome,
    private val onOpenFavorites: () -> Unit,
    private val onOpenRecycleBin: () -> Unit,
    private val loading: State<Boolean>,
    private val favoriteMedia: State<List<MediaItem>>,
    private val recycleBinEnabled: State<Boolean>,
    private val deleteCount: State<Int>,
    private val deleteSize: State<Long>,
    private val deletedRecords: State<List<OrganizeRecordEntity>>,
) {

    /** 结果项：收藏 / 回收站 两张统计卡。 */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader("整理结果", compact = true)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With weight 1f on each tile, the two tiles split the row width evenly; when the
                // recycle tile is hidden, this tile is the only weighted child and takes the full
                // width.
                ResultTile(
                    modifier = Modifier.weight(1f),
                    title = "收藏",
                    value = when {
                        // Loading is checked first, so "还没有收藏" never appears before the data has
                        // arrived.
                        loading.value -> "加载中…"
                        favoriteMedia.value.isEmpty() -> "还没有收藏"
                        else -> "${favoriteMedia.value.size}"
                    },
                    valueColor = if (favoriteMedia.value.isNotEmpty()) accent else chrome.muted,
                    previewUris = favoriteMedia.value.take(3).map { it.uri },
                    icon = Icons.Rounded.FavoriteBorder,
                    loading = loading.value,
                    onClick = onOpenFavorites,
                )
                // 回收站未启用时不展示回收站卡。
                val recycleOn = recycleBinEnabled.value
                // The whole tile is skipped, not just emptied, so the favorites tile expands to
                // fill the row.
                if (recycleOn) {
                    // The previews come from deletedRecords, whose stored mediaUri strings are
                    // parsed into Uri values, while the count and size come from the separate
                    // deleteCount and deleteSize states.
                    ResultTile(
                        modifier = Modifier.weight(1f),
                        title = "回收站",
                        value = when {
                            loading.value -> "加载中…"
                            // For example, a deleteCount of 5 yields "5 项 · " followed by
                            // formatBytes(deleteSize), shown in the danger color.
                            deleteCount.value == 0 -> "暂无待删除"
                            else -> "${deleteCount.value} 项 · ${formatBytes(deleteSize.value)}"
                        },
                        valueColor = if (deleteCount.value > 0) chrome.danger else chrome.muted,
                        previewUris = deletedRecords.value.take(3).map { Uri.parse(it.mediaUri) },
                        icon = Icons.Rounded.AutoDelete,
                        loading = loading.value,
                        onClick = onOpenRecycleBin,
                    )
                }
            }
        }
    }
}
