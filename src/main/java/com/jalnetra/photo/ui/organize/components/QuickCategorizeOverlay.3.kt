package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.Ink
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import androidx.compose.foundation.layout.Spacer

private val ROW_H = 48.dp

private val CARD_ROUND = 12.dp

/** 常用归纳选文件夹与 行动·选择 归纳。 */
@Composable
private fun QuickHomePage(
    count: Int,
    categoryName: String,
    folders: List<String>,
    actionTitle: String,
    counts: Map<String, Int>,
    isVideo: Boolean,
    showFavorite: Boolean,
    showSkip: Boolean,
    actionNames: List<String>,
    actionSubtitle: String,
    actionFolders: List<String>,
    busy: Boolean,
    onOpenFolder: () -> Unit,
    onPickAction: (String) -> Unit,
    onPickSkip: (String) -> Unit,
    onPickExtra: (String) -> Unit,
    onPickFolder: (String) -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onTap: () -> Unit,
    onClose: () -> Unit,
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        QuickPanelHeader("归纳", "$count $categoryName，可移动、可标记", onClose, true)

        // weight(fill = false) lets this scrolling block take only the height its content needs,
        // but shrink when the sheet is short, so the bottom button is never pushed off screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = SHEET_PADDING)) {
            // ① 常用归纳
            FrequentSectionHeader(folders.size, !busy, onAction2)
            if (folders.isEmpty()) {
                // 空引导：说明现状并提示下一步操作。
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(CARD_ROUND))
                        .background(if (chrome.isLight()) Color(0xFFF8F9FC) else chrome.surfaceAlt)
                        .border(1.dp, if (chrome.isLight()) Color(0xFFEEF0F4) else chrome.surfaceBorder.copy(alpha = 0.4f), RoundedCornerShape(CARD_ROUND))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("还没有常用归纳文件夹", color = chrome.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text("点击文件夹右侧图钉，固定到常用归纳", color = chrome.muted, fontSize = 12.sp, lineHeight = 17.sp)
                }
            } else {
                // Every interactive child gets the same !busy flag as the header and action card,
                // so nothing can be picked while a run is in progress.
                FrequentFolderGrid(folders = folders, counts = counts, isVideo = isVideo, enabled = !busy, onPick = onPickFolder)
            }

            // The gap between the two sections matches the sheet's side padding.
            Spacer(Modifier.height(SHEET_PADDING))

            // ② 行动·选择 归纳
            ActionGroupCard(
                actionTitle,
                showFavorite,
                showSkip,
                actionNames,
                actionSubtitle,
                actionFolders,
                !busy,
                onAction1,
                onAction2,
                onOpenFolder,
                onPickAction,
                onPickSkip,
                onPickExtra,
            )
        }

        // 主按钮固定底部：独立于滚动容器，始终可见。
        // 处理中禁用点击，按钮显示「正在处理…」。
        Box(
            Modifier.fillMaxWidth()
                .padding(horizontal = SHEET_PADDING)
                .padding(top = 14.dp, bottom = SHEET_PADDING)
                .height(ROW_H)
                .clip(RoundedCornerShape(16.dp))
                .background(if (busy) chrome.surfaceAlt else accent)
                .noRippleClickable { if (!busy) onTap() },
            contentAlignment = Alignment.Center,
        ) {
            // Idle text sits on the accent colour, so it is white in light themes and Ink in dark
            // ones; while busy it uses muted text on the alt surface.
            Text(
                if (busy) "正在处理…" else "完成归纳",
                color = if (busy) chrome.muted else if (chrome.isLight()) Color.White else Ink,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Declared after its use; that is fine because it is only read inside composable calls, which run
 * after the file's top-level values are set.
 */
private val SHEET_PADDING = 16.dp
