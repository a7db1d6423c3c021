/*
 * Shows a modal notice with a title, a message and an optional opt-out row, then reports what the
 * user chose. A local boolean, flipped by tapping either the row or its checkbox, is passed to
 * onConfirm only when the user confirms. Cancelling or dismissing the dialog calls onDismiss,
 * which takes no flag, so the opt-out choice counts only on confirm. Colors come from the theme
 * chrome and accent locals, while the frame and buttons come from AppDialogSurface and
 * AppDialogActions.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ink

@Composable
fun SystemNoticeDialog(
    title: String,
    message: String,
    onConfirm: (dontShowAgain: Boolean) -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String = "我知道了",
    showDontShowAgain: Boolean = true
) {
    // Keyed on title and message, so if a different notice is shown in the same composition slot,
    // the checkbox starts unchecked again instead of keeping the previous notice's choice.
    var dontShowAgain by remember(title, message) { mutableStateOf(false) }
    val chrome = LocalThemeChrome.current
    val themeAccent = LocalAppAccent.current
    // Tapping outside the dialog or pressing back goes to onDismiss, the same path as the cancel
    // button, so the checkbox value is thrown away.
    Dialog(onDismissRequest = onDismiss) {
        // The confirm lambda reads dontShowAgain when it is clicked, not when it is built, so
        // onConfirm gets the latest toggled value.
        AppDialogSurface(
            title = title,
            tone = AppDialogTone.PRIMARY,
            content = {
                Text(
                    message,
                    color = chrome.muted,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
                if (showDontShowAgain) {
                    Spacer(Modifier.height(18.dp))
                    // The whole row toggles the flag, so tapping the label text works as well as
                    // tapping the box. Its background alpha is 1 on light themes and 0.72 on dark
                    // ones.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                chrome.surfaceAlt.copy(
                                    alpha = if (chrome.isLight) 1f else 0.72f
                                )
                            )
                            .clickable { dontShowAgain = !dontShowAgain }
                            .padding(start = 14.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the label column take the remaining width, which pushes
                        // the checkbox to the trailing edge.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "以后不再提示",
                                color = chrome.onBackground,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                "可减少后续整理时的重复提醒",
                                color = chrome.muted,
                                fontSize = 11.sp
                            )
                        }
                        // The row click and onCheckedChange write the same state, so the box and
                        // the row never disagree. The checkmark is white on light themes and ink
                        // otherwise.
                        Checkbox(
                            checked = dontShowAgain,
                            onCheckedChange = { dontShowAgain = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = themeAccent,
                                uncheckedColor = chrome.muted,
                                checkmarkColor = if (chrome.isLight) Color.White else ink
                            )
                        )
                    }
                }
            },
            actions = {
                AppDialogActions(
                    confirmLabel,
                    { onConfirm(dontShowAgain) },
                    "取消",
                    onDismiss
                )
            }
        )
    }
}
