/*
 * Builds the pieces of a settings-style menu in Jetpack Compose: a card that groups rows, an inset
 * divider, a row with a switch and a row that reacts to a tap. Rows are placed inside
 * SettingsGroup's column, with GroupDivider between them. Both row kinds share one layout: a
 * tinted icon tile, a weighted title and subtitle column, then a trailing switch or arrow, with
 * colors taken from LocalThemeChrome. Several parameters are aliases whose defaults chain from
 * earlier ones, so a caller may set either name and the later one wins.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.components.AppSurface
import com.jalnetra.photo.ui.components.AppSwitch
import com.jalnetra.photo.ui.components.VipBadge
import com.jalnetra.photo.ui.components.VipBadgeSize
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable


@Composable
internal fun SettingsGroup(
    highlighted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val chrome = LocalThemeChrome.current
    AppSurface(
        modifier = Modifier.fillMaxWidth(),
        border = if (highlighted) {
            // Highlighted groups keep the theme border color at a reduced alpha; an alpha of 0.4
            // becomes 0.4 × 0.55 = 0.22. Unhighlighted groups pass null as the border.
            chrome.surfaceBorder.copy(alpha = chrome.surfaceBorder.alpha * 0.55f)
        } else {
            null
        },
    ) {
        Column(content = content)
    }
}

@Composable
internal fun GroupDivider() {
    val chrome = LocalThemeChrome.current
    // The 60dp start inset is the row's 16dp padding plus the 32dp icon tile plus the 12dp spacer,
    // so the line starts under the title text rather than the icon.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 16.dp)
            .height(0.5.dp)
            .background(chrome.surfaceBorder),
    )
}

/**
 * Only subtitle, tint and onToggle are read by the body; they default through desc to sub, to
 * iconTint and to onCheckedChange. Passing sub = "x" alone shows "x", while an explicit subtitle
 * overrides both.
 */
@Composable
internal fun GroupSwitchRow(
    title: String,
    sub: String = "",
    icon: ImageVector,
    iconTint: Color = Color.Unspecified,
    checked: Boolean,
    dense: Boolean = false,
    onCheckedChange: (Boolean) -> Unit = {},
    desc: String = sub, subtitle: String = desc, tint: Color = iconTint, isFirst: Boolean = false,
    onToggle: (Boolean) -> Unit = onCheckedChange,
) {
    val chrome = LocalThemeChrome.current
    // A tap anywhere on the row sends the inverse of checked to onToggle, the same callback the
    // switch uses. The row keeps no state, so it flips only when the caller passes a new checked
    // value.
    Row(
        modifier = Modifier
            .fillMaxWidth().noRippleClickable { onToggle(!checked) }
            .padding(horizontal = 16.dp, vertical = if (dense) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile is 30dp when dense and 32dp otherwise, filled with the tint at 12% alpha
        // behind an 18dp icon in the full tint.
        Box(
            modifier = Modifier
                .size(if (dense) 30.dp else 32.dp)
                .background(tint.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        }
        Spacer(Modifier.width(12.dp))
        // The weight makes this column take all width left over after the icon and switch, which
        // keeps the switch at the trailing edge. A long subtitle is cut to one ellipsized line.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(if (dense) 1.dp else 2.dp))
            Text(subtitle, color = chrome.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        AppSwitch(checked = checked, onCheckedChange = onToggle)
    }
}

/**
 * accent defaults to tint, which defaults to iconTint, and showVipBadge defaults to vip; only the
 * later names are read below.
 */
@Composable
internal fun GroupArrowRow(
    title: String,
    sub: String = "",
    icon: ImageVector,
    iconTint: Color = Color.Unspecified,
    vip: Boolean = false,
    dense: Boolean = false,
    desc: String = sub, subtitle: String = desc, tint: Color = iconTint, accent: Color = tint,
    showVipBadge: Boolean = vip, showArrow: Boolean = true, isFirst: Boolean = false,
    onClick: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    Row(
        modifier = Modifier
            .fillMaxWidth().noRippleClickable { onClick() }
            .padding(horizontal = 16.dp, vertical = if (dense) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(if (dense) 30.dp else 32.dp)
                .background(accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // The badge sits 6dp after the title on the same line, inside the weighted column.
                if (showVipBadge) { Spacer(Modifier.width(6.dp)); VipBadge(size = VipBadgeSize.Tiny) }
            }
            Spacer(Modifier.height(if (dense) 1.dp else 2.dp))
            Text(subtitle, color = chrome.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The auto-mirrored chevron flips in right-to-left layouts. showArrow = false leaves the
        // row with no trailing element.
        if (showArrow) Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = chrome.muted.copy(alpha = 0.7f),
        )
    }
}
