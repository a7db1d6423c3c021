/*
 * Shows a popup action menu with note and share rows, plus an optional delete row. PreviewMoreMenu
 * draws nothing while collapsed. When open, it converts fixed dp gaps to pixels for
 * PreviewMenuPositionProvider and stacks rows in a fixed-width column inside a focusable Popup.
 * Each PreviewMoreMenuRow picks its colours from its enabled and danger flags. Row clicks call
 * only their own callback, and closing goes through onDismiss.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * 「⋯」点出的操作浮层（添加/编辑备注、分享、删除）。位置由 PreviewMenuPositionProvider 计算。
 */
@Composable
fun PreviewMoreMenu(
    expanded: Boolean,
    hasNote: Boolean,
    sharing: Boolean,
    onDismiss: () -> Unit,
    onNote: () -> Unit,
    onShare: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // Returning before remember means the position provider is dropped while hidden and rebuilt on
    // the next open.
    if (!expanded) return

    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(16.dp)
    // In dark themes the fill is a fixed dark colour instead of chrome.surface.
    val fill = if (chrome.isLight) chrome.surface else Color(0xFF1A2028)
    val density = LocalDensity.current
    // These pixel values depend on screen density: at density 2.0, 8.dp becomes 16 px and 12.dp
    // becomes 24 px.
    val gapPx = with(density) { 8.dp.roundToPx() }
    val marginPx = with(density) { 12.dp.roundToPx() }
    // The remember is keyed on the pixel values, so the provider is recreated only when density
    // changes them.
    val positionProvider = remember(gapPx, marginPx) {
        PreviewMenuPositionProvider(gapPx, marginPx)
    }

    // A focusable popup takes key and outside-touch input, and dismiss requests go to onDismiss.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // Shadow is applied before clip so it is not cut off. Border comes after background so it
        // draws on top of the fill.
        Column(
            modifier = Modifier
                .width(164.dp)
                .shadow(elevation = 6.dp, shape = shape)
                .clip(shape)
                .background(fill)
                .border(1.dp, chrome.surfaceBorder.copy(alpha = 0.7f), shape)
                .padding(vertical = 4.dp)
        ) {
            PreviewMoreMenuRow(
                icon = Icons.Rounded.EditNote,
                text = if (hasNote) "编辑备注" else "添加备注",
                onClick = onNote
            )
            PreviewMoreMenuRow(
                icon = Icons.Rounded.Share,
                text = "分享文件",
                enabled = !sharing,
                onClick = onShare
            )
            // The divider and delete row appear only when a callback is passed; the null default
            // hides both.
            if (onDelete != null) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = chrome.surfaceBorder.copy(alpha = 0.7f)
                )
                PreviewMoreMenuRow(
                    icon = Icons.Rounded.Delete,
                    text = "删除",
                    danger = true,
                    onClick = onDelete
                )
            }
        }
    }
}

/** 单行操作。 */
@Composable
private fun PreviewMoreMenuRow(
    icon: ImageVector,
    text: String,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Disabled is checked before danger, so a disabled danger row still shows muted.
    val tint = when {
        !enabled -> chrome.muted
        danger -> chrome.danger
        else -> accent
    }
    Row(
        modifier = Modifier
            .width(164.dp)
            .height(44.dp)
            .noRippleClickable { if (enabled) onClick() }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = text, tint = tint, modifier = Modifier.size(19.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            color = if (!enabled) chrome.muted else if (danger) chrome.danger else chrome.onBackground,
            fontSize = 14.sp
        )
    }
}
