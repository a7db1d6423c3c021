/*
 * Shows a modal dialog for choosing between two swipe modes, free movement or direction-locked,
 * represented by the Boolean `locked`. Each option is a full-width row that acts as a radio item.
 * Tapping a row reports its Boolean through `onSelect`, and the dialog stays open. The close
 * button, the dialog's own dismiss request and `AppDialogSurface`'s dismiss all route to
 * `onDismiss`. Colors come from the composition locals for accent and theme chrome.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/**
 * The caller owns the state: the highlighted row changes only when the caller passes a new
 * `locked` value after `onSelect`.
 */
@Composable
fun SwipeModeDialog(locked: Boolean, onSelect: (Boolean) -> Unit, onDismiss: () -> Unit) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "滑动方式",
            icon = Icons.Rounded.TouchApp,
            subtitle = "选择更顺手的整理方式",
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // The `false` option comes first. Because `locked` is a Boolean, exactly one
                    // of the two rows is ever marked selected.
                    listOf(false to "自由滑动", true to "方向锁定").forEach { (value, label) ->
                        val selected = locked == value
                        val shape = RoundedCornerShape(16.dp)
                        // The selected row gets an accent tint at 10% alpha. The other row gets a
                        // faint 3.5% wash of the foreground color.
                        val background = if (selected) accent.copy(alpha = 0.10f) else chrome.onBackground.copy(alpha = 0.035f)
                        val borderColor = if (selected) accent.copy(alpha = 0.45f) else chrome.surfaceBorder.copy(alpha = 0.5f)
                        // `clip` comes before `background` so the fill follows the 16dp rounded
                        // shape. `padding` is applied after `selectable` so the padded area is
                        // also tappable, and `Role.RadioButton` lets accessibility services
                        // announce the whole row as a radio option.
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(shape).background(background).border(1.dp, borderColor, shape)
                                .selectable(selected = selected, role = Role.RadioButton, onClick = { onSelect(value) })
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // `weight(1f)` lets the text take all leftover width, which pushes the
                            // radio button to the row's end.
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(label, color = if (selected) accent else chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    if (value) "起滑后锁定横向或纵向，方向更明确" else "支持斜向拖动，松手时按主要方向操作",
                                    color = chrome.muted,
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp
                                )
                            }
                            // `onClick` is null, so the button only displays state and the row's
                            // `selectable` is the single tap target.
                            RadioButton(
                                selected = selected,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = accent, unselectedColor = chrome.muted)
                            )
                        }
                    }
                    // A note that sits after both option rows inside the same spaced column.
                    Text(
                        "选择后自动保存，不改变四个方向对应的操作。",
                        color = chrome.muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                }
            },
            actions = {
                AppDialogActions(
                    confirmLabel = "关闭",
                    onConfirm = onDismiss
                )
            },
            onDismiss = onDismiss
        )
    }
}
