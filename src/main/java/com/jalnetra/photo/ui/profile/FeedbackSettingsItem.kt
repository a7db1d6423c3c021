/*
 * Renders a settings group with two attachment toggles and a destructive clear-logs row, and it
 * reads and writes only MutableState values that the caller owns. The crash toggle is enabled, and
 * can appear checked, only while a crash exists and logs have not been cleared. Tapping the clear
 * row wipes diagnostics through LogReporter, marks logs as cleared, switches both attachments off,
 * records a success result and shows a toast.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.LogReporter
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.theme.warm
import com.jalnetra.photo.ui.util.noRippleClickable

@Composable
internal fun LazyItemScope.FeedbackSettingsItem(
    accent: Color,
    hasCrash: Boolean,
    context: Context,
    includeLogs: MutableState<Boolean>,
    logsCleared: MutableState<Boolean>,
    includeCrash: MutableState<Boolean>,
    resultOk: MutableState<Boolean>,
    resultText: MutableState<String>,
    chrome: ThemeChrome
) {
    SettingsGroup {
        // The logs toggle writes straight into caller state, with no other condition.
        FeedbackToggleRow(
            title = "附带操作日志",
            subtitle = "不含照片或视频",
            icon = Icons.Rounded.Description,
            accent = accent,
            checked = includeLogs.value,
            onCheckedChange = { includeLogs.value = it }
        )
        GroupDivider()
        // Both checked and enabled require logsCleared to be false, so after a clear this row
        // stays off and disabled even while hasCrash is still true.
        FeedbackToggleRow(
            title = "附带崩溃报告",
            subtitle = if (hasCrash && !logsCleared.value) "将随反馈一并上传" else "当前没有可上传的崩溃报告",
            icon = Icons.Rounded.BugReport,
            accent = warm,
            checked = includeCrash.value && !logsCleared.value,
            enabled = hasCrash && !logsCleared.value,
            onCheckedChange = { includeCrash.value = it }
        )
        GroupDivider()
        // Wipes local diagnostics and turns both attachments off
        val clearLogs = remember(context) {
            {
                // Diagnostics are wiped first, so if clearAll throws, none of the state changes
                // below happen; the lambda is rebuilt only when context changes.
                LogReporter.clearAll()
                logsCleared.value = true
                // includeCrash is reset too, so the underlying state matches the masked checkbox
                // shown above.
                includeCrash.value = false
                includeLogs.value = false
                // Success goes to the caller's result state and, with the same text, to a toast.
                resultOk.value = true
                resultText.value = "本地诊断日志已清除"
                feedbackToast(context, "本地诊断日志已清除")
            }
        }
        // The whole row is the tap target, without ripple, and it runs clearLogs at once with no
        // confirmation.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .noRippleClickable(onClick = clearLogs)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The danger colour at 12% alpha forms a 32dp rounded badge behind the 18dp icon.
            Box(
                Modifier
                    .size(32.dp)
                    .background(chrome.danger.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description; the Text beside it names the action.
                Icon(
                    Icons.Rounded.DeleteSweep,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = chrome.danger
                )
            }
            Spacer(Modifier.size(12.dp))
            Text("清除本地日志", color = chrome.danger, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
