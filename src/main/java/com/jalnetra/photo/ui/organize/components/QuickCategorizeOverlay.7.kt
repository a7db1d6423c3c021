package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

// Tappable action row: accent icon, title, optional subtitle and a trailing arrow.
@Composable
private fun ActionGroupRow(data: ActionGroupRowData, interactive: Boolean) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Taps are always captured by this row, but onClick runs only while interactive is true. The
    // trailing arrow points up only when expanded is exactly true, so null counts as collapsed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .noRippleClickable { if (interactive) data.onClick() }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧圆点图标
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.07f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the title text carries the row's
            // meaning.
            Icon(
                imageVector = data.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = accent,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all width left after the icon and arrow, so long titles
        // get an ellipsis instead of pushing the arrow out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = data.title,
                color = chrome.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null, empty or whitespace-only subtitle is dropped, so the title sits alone,
            // centred in the 48dp row.
            if (!data.subtitle.isNullOrBlank()) {
                Text(
                    text = data.subtitle,
                    color = chrome.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // 展开/收起标记
        Icon(
            imageVector = if (data.expanded == true) Icons.Rounded.KeyboardArrowUp
            else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = chrome.muted,
        )
    }
}
