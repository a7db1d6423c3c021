package com.jalnetra.photo.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 反馈页的附件开关：GroupSwitchRow 加上不可用时的半透明与忽略点击。 */
@Composable
internal fun FeedbackToggleRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accent: Color,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Box(Modifier.alpha(if (enabled) 1f else 0.45f)) {
        GroupSwitchRow(title = title, subtitle = subtitle, icon = icon, tint = accent, checked = checked) {
            if (enabled) onCheckedChange(it)
        }
    }
}

internal fun feedbackToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
