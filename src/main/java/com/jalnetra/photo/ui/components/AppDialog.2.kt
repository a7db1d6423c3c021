/*
 * Builds the app's themed dialog UI in Jetpack Compose: a rounded card, a ready-made message
 * dialog, and the button row and buttons used inside it. AppMessageDialog puts AppDialogSurface in
 * a platform Dialog window, passes the message text as the card's content and an AppDialogActions
 * row as its actions, and that row lays out one or two AppDialogButton. All colours are read from
 * LocalAppAccent and LocalThemeChrome during composition and picked by AppDialogTone. None of
 * these functions keeps state; every click or dismiss goes to a callback the caller supplies.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Draws only the card, not a window, so callers wrap it in a Dialog themselves. The layout runs
 * top to bottom: a header row, a 14dp gap, the caller's content, a 16dp gap, then the actions,
 * which are always drawn.
 */
@Composable
fun AppDialogSurface(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    icon: ImageVector? = null,
    tone: AppDialogTone = AppDialogTone.PRIMARY,
    onClose: (() -> Unit)? = null,
    maxHeight: Dp? = null,
    content: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable () -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // toneColor tints the icon and toneSoft fills the icon tile behind it; NEUTRAL's tile uses
    // onBackground at 6% rather than a softened muted colour.
    val toneColor = when (tone) {
        AppDialogTone.PRIMARY -> accent
        AppDialogTone.DANGER -> chrome.danger
        AppDialogTone.NEUTRAL -> chrome.muted
    }
    val toneSoft = when (tone) {
        AppDialogTone.PRIMARY -> accent.copy(alpha = 0.14f)
        AppDialogTone.DANGER -> chrome.danger.copy(alpha = 0.14f)
        AppDialogTone.NEUTRAL -> chrome.onBackground.copy(alpha = 0.06f)
    }
    val shape = RoundedCornerShape(24.dp)
    // 限高后中间内容占据剩余空间；标题区与按钮区始终留在框内可见。
    val heightModifier = if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(heightModifier)
            .clip(shape)
            .background(if (chrome.isLight) chrome.surface else Color(0xF71A2028))
            .border(1.dp, chrome.surfaceBorder.copy(alpha = 0.72f), shape)
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon tile and its 12dp gap are skipped together, so the title starts flush left
            // when there is no icon.
            if (icon != null) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(toneSoft, RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = toneColor
                    )
                }
                Spacer(Modifier.size(12.dp))
            }
            // weight(1f) gives the title column only the width left after the icon and close
            // button, so a long title wraps or ends in an ellipsis instead of pushing the close
            // button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = chrome.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // A null or blank message adds neither text nor the 3dp spacer, so the title block
                // keeps its height.
                if (message != null && message.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = message,
                        color = chrome.muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            // The close button appears only when onClose is given; nothing here falls back to any
            // other dismiss callback.
            if (onClose != null) {
                Spacer(Modifier.size(10.dp))
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(chrome.onBackground.copy(alpha = 0.07f))
                        .noRippleClickable(onClose),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.size(18.dp),
                        tint = chrome.muted
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // With a cap, the weighted Box takes whatever height is left under maxHeight after the
        // header, spacers and actions. A weighted child makes the column fill to the cap when
        // space allows. The Box adds no scrolling, so content that is too tall is cut off unless
        // it scrolls itself.
        if (maxHeight != null) {
            // 中间内容区：权重占满剩余高度；clipToBounds 防内容越过标题/按钮。
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart
            ) {
                // content needs a ColumnScope receiver and Box does not provide one, so this inner
                // Column supplies it. The else branch uses the outer Column's scope instead.
                Column(modifier = Modifier.fillMaxWidth()) {
                    content()
                }
            }
        } else {
            content()
        }
        Spacer(Modifier.height(16.dp))
        actions()
    }
}

/**
 * The message is shown as plain Text with default styling. No onClose or maxHeight is passed, so
 * this dialog never shows a close button and is never height-capped.
 */
@Composable
fun AppMessageDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    dismissLabel: String? = null,
    onDismissAction: (() -> Unit)? = null,
    tone: AppDialogTone = AppDialogTone.PRIMARY,
    icon: ImageVector? = null,
    confirmEnabled: Boolean = true,
    confirmLoading: Boolean = false,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true
) {
    // If both dismissOn flags are false, the dialog can only be closed by the callers' own button
    // callbacks.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        AppDialogSurface(
            title = title,
            icon = icon,
            tone = tone,
            content = { Text(text = message) },
            actions = {
                AppDialogActions(
                    confirmLabel = confirmLabel,
                    onConfirm = onConfirm,
                    dismissLabel = dismissLabel,
                    onDismissAction = onDismissAction ?: onDismissRequest,
                    tone = tone,
                    confirmEnabled = confirmEnabled,
                    confirmLoading = confirmLoading
                )
            }
        )
    }
}

/**
 * With one button it takes the full width. With two, the 10dp gap is taken first and the rest is
 * split 1 : 1.25. For example, a 290dp row leaves 280dp, giving the dismiss button about 124.4dp
 * and the confirm button about 155.6dp.
 */
@Composable
fun AppDialogActions(
    confirmLabel: String,
    onConfirm: () -> Unit,
    dismissLabel: String? = null,
    onDismissAction: () -> Unit = {},
    tone: AppDialogTone = AppDialogTone.PRIMARY,
    confirmEnabled: Boolean = true,
    confirmLoading: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The dismiss button is always NEUTRAL and placed before the confirm button, whatever tone
        // the confirm button has.
        if (dismissLabel != null) {
            AppDialogButton(
                label = dismissLabel,
                onClick = onDismissAction,
                modifier = Modifier.weight(1f),
                tone = AppDialogTone.NEUTRAL
            )
        }
        AppDialogButton(
            label = confirmLabel,
            onClick = onConfirm,
            modifier = Modifier.weight(if (dismissLabel == null) 1f else 1.25f),
            tone = tone,
            enabled = confirmEnabled,
            loading = confirmLoading
        )
    }
}

@Composable
fun AppDialogButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: AppDialogTone = AppDialogTone.PRIMARY,
    enabled: Boolean = true,
    loading: Boolean = false,
    outlined: Boolean = false
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Loading blocks clicks just like disabling does, because the click modifier is left off.
    // Unlike disabling, loading keeps the normal colours.
    val clickable = enabled && !loading
    val shape = RoundedCornerShape(14.dp)
    // Order matters here: the !enabled case is checked first, so it overrides both outlined and
    // tone. Outlined variants come next, then solid fills. For example, an outlined DANGER button
    // in a dark theme is filled with danger at 20% alpha.
    val fillColor = when {
        !enabled -> chrome.onBackground.copy(alpha = 0.07f)
        outlined && tone == AppDialogTone.PRIMARY -> accent.copy(alpha = if (chrome.isLight) 0.12f else 0.20f)
        outlined && tone == AppDialogTone.DANGER -> chrome.danger.copy(alpha = if (chrome.isLight) 0.12f else 0.20f)
        outlined -> chrome.onBackground.copy(alpha = 0.05f)
        tone == AppDialogTone.PRIMARY -> accent
        tone == AppDialogTone.DANGER -> chrome.danger
        else -> chrome.onBackground.copy(alpha = 0.12f)
    }
    // Disabled text wins first. Outlined PRIMARY or DANGER text uses the tone colour; NEUTRAL
    // text, outlined or not, uses onBackground at 82%. Only solid PRIMARY or DANGER reach the else
    // branch.
    val textColor = when {
        !enabled -> chrome.muted.copy(alpha = 0.60f)
        outlined && tone == AppDialogTone.PRIMARY -> accent
        outlined && tone == AppDialogTone.DANGER -> chrome.danger
        tone == AppDialogTone.NEUTRAL || outlined -> chrome.onBackground.copy(alpha = 0.82f)
        // 实心强调按钮：浅色主题用白字，深色主题用 ink。
        else -> if (chrome.isLight) Color.White else ink
    }
    // The border is only applied when outlined, so the Transparent branch never actually reaches a
    // border.
    val borderColor = when {
        !outlined -> Color.Transparent
        tone == AppDialogTone.PRIMARY -> accent.copy(alpha = 0.32f)
        tone == AppDialogTone.DANGER -> chrome.danger.copy(alpha = 0.32f)
        else -> chrome.surfaceBorder
    }
    // The height is fixed at 48dp, while the width comes from the caller's modifier, such as the
    // weights set in AppDialogActions.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .background(fillColor)
            .then(
                if (outlined) Modifier.border(1.dp, borderColor, shape)
                else Modifier
            )
            .then(if (clickable) Modifier.noRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner takes the label's colour and sits beside it, so the label stays visible
            // while loading.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = textColor,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(9.dp))
            }
            // maxLines = 1 with no overflow argument uses Text's default clipping, so an over-long
            // label is cut off without an ellipsis.
            Text(
                text = label,
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
