package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalThemeChrome

@Composable
private fun FrequentFolderCard(
    name: String,
    countText: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    // The same source is passed to clickable below, so `pressed` follows touches on this card and
    // drives the container color.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // In dark themes an unpressed card has no fill and shows only its border; light themes always
    // show a tinted fill.
    val containerColor = when {
        chrome.isLight && pressed -> Color(0xFFF4F5F8)
        chrome.isLight -> Color(0xFFFAFBFD)
        pressed -> chrome.surfaceAlt
        else -> Color.Transparent
    }
    val borderColor = if (chrome.isLight) {
        Color(0xFFF0F1F4)
    } else {
        chrome.surfaceBorder.copy(alpha = 0.28f)
    }
    val shape = RoundedCornerShape(11.dp)
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(containerColor)
            .border(1.dp, borderColor, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = folderDisplayName(name),
            modifier = Modifier.weight(1f),
            color = chrome.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = countText,
            modifier = Modifier.widthIn(min = 28.dp),
            color = chrome.muted.copy(alpha = 0.78f),
            fontSize = 12.sp,
            maxLines = 1,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun ActionGroupCard(
    lastFolder: String,
    showTags: Boolean,
    tagsExpanded: Boolean,
    tags: List<String>,
    newTagText: String,
    baseSuggestions: List<String>,
    enabled: Boolean,
    onLastFolder: () -> Unit,
    onMoveToAll: () -> Unit,
    onTagsClick: () -> Unit,
    onNewTagChange: (String) -> Unit,
    onRemoveTag: (String) -> Unit,
    onToggleSuggestion: (String) -> Unit
) {
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(14.dp)
    val containerColor = if (chrome.isLight) {
        Color.White
    } else {
        chrome.surfaceAlt.copy(alpha = 0.4f)
    }
    val borderColor = if (chrome.isLight) {
        Color(0xFFF0F1F4)
    } else {
        chrome.surfaceBorder.copy(alpha = 0.28f)
    }

    // Row order is fixed: the last-folder row only when the name is non-blank, the all-folders row
    // always, then the tags row only when `showTags`. The list is therefore never empty.
    val rows = buildList {
        if (lastFolder.isNotBlank()) {
            add(
                ActionGroupRowData(
                    icon = Icons.Rounded.History,
                    label = "上次：${folderDisplayName(lastFolder)}",
                    summary = null,
                    onClick = onLastFolder
                )
            )
        }
        add(
            ActionGroupRowData(
                icon = Icons.Rounded.Folder,
                label = "全部文件夹",
                summary = null,
                onClick = onMoveToAll
            )
        )
        if (showTags) {
            add(
                ActionGroupRowData(
                    icon = Icons.AutoMirrored.Rounded.Label,
                    label = "添加标签（可选）",
                    summary = if (!tagsExpanded) tags.takeIf { it.isNotEmpty() }?.joinToString("、") else null,
                    onClick = onTagsClick,
                    expanded = tagsExpanded
                )
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
            .border(1.dp, borderColor, shape)
    ) {
        rows.forEachIndexed { index, row ->
            ActionGroupRow(row, enabled)
            // Dividers go between rows only, so one row draws none and three rows draw two.
            if (index < rows.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 48.dp)
                        .height(0.5.dp)
                        .background(if (chrome.isLight) Color(0xFFF3F4F7) else borderColor)
                )
            }
        }
        // The editor is placed after every row and needs both flags; `tagsExpanded` alone shows
        // nothing when the tags row is hidden.
        if (showTags && tagsExpanded) {
            InlineTagEditor(
                newTagText,
                tags,
                baseSuggestions,
                enabled,
                onNewTagChange,
                onRemoveTag,
                onToggleSuggestion
            )
        }
    }
}
