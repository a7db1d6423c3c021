package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

@Composable
private fun InlineTagChip(
    text: String,
    selected: Boolean,
    clickable: Boolean,
    onClick: () -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(10.dp)
    // Selected chips get an accent tint, fainter on light themes (0.10 alpha versus 0.16);
    // unselected light chips are plain white.
    val bg = when {
        selected && chrome.isLight -> accent.copy(alpha = 0.10f)
        selected -> accent.copy(alpha = 0.16f)
        chrome.isLight -> Color.White
        else -> chrome.surfaceAlt.copy(alpha = 0.35f)
    }
    val border = when {
        selected -> accent.copy(alpha = 0.55f)
        chrome.isLight -> Color(0xFFF0F1F4)
        else -> chrome.surfaceBorder.copy(alpha = 0.28f)
    }
    // The tap handler is always attached, and when clickable is false the tap is ignored rather
    // than the modifier being removed.
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .noRippleClickable { if (clickable) onClick() }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Chip height is fixed at 32dp, so long names stay on one line and are ellipsized.
        Text(
            text = text,
            color = if (selected) accent else chrome.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun QuickSearchField(
    query: String,
    onQueryChange: (String) -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters: the first paddings are an outer margin (16dp sides, 8dp bottom),
    // clip runs before background so the fill is rounded, and the last padding insets the content
    // inside the border.
    val boxMod = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .padding(bottom = 8.dp)
        .height(42.dp)
        .clip(shape)
        .background(if (chrome.isLight) Color(0xFFF4F6F8) else chrome.surfaceAlt)
        .border(1.dp, chrome.surfaceBorder.copy(alpha = 0.7f), shape)
        .padding(horizontal = 12.dp)
    Row(boxMod, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = chrome.muted
        )
        Spacer(Modifier.width(8.dp))
        // Takes the width left after the icon and spacer; the placeholder and the field share one
        // start-aligned box so they overlap.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // Placeholder shown while the query is empty
            if (query.isEmpty()) {
                Text("搜索文件夹", color = chrome.muted.copy(alpha = 0.75f), fontSize = 13.sp)
            }
            // The field is fully controlled: it shows only the query passed in, so typed text
            // appears only if the caller feeds it back through onQueryChange.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = chrome.onBackground,
                    fontSize = 13.sp
                ),
                singleLine = true,
                cursorBrush = SolidColor(accent)
            )
        }
    }
}
