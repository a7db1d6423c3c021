package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.organize.strategies.GestureAction
import com.jalnetra.photo.ui.organize.strategies.GestureConfig
import com.jalnetra.photo.ui.organize.strategies.gestureLabel
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 自定义手势（会员）：四个方向各选一个动作，保存前只改草稿。 */
@Composable
internal fun GestureSettingsDialog(current: GestureConfig, onDismiss: () -> Unit, onSave: (GestureConfig) -> Unit) {
    val config = remember { mutableStateOf(current) }
    val editingDirection = remember { mutableStateOf<Int?>(null) }
    val c = config.value
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "手势设置",
            icon = Icons.Rounded.TouchApp,
            content = {
                GestureDirectionsContent(
                    directions = listOf(
                        Triple("左滑", Icons.Rounded.ArrowBack, c.leftSwipe),
                        Triple("右滑", Icons.Rounded.ArrowForward, c.rightSwipe),
                        Triple("上滑", Icons.Rounded.ArrowUpward, c.upSwipe),
                        Triple("下滑", Icons.Rounded.ArrowDownward, c.downSwipe),
                    ),
                    actions = GestureAction.entries,
                    config = config,
                    editingDirection = editingDirection,
                    configIndexes = listOf(0, 1, 2, 3),
                )
            },
            actions = { GestureDialogButtons(onDismiss, config, onSave, editingDirection) },
        )
    }
}

/** 一个方向一行；选中时展开动作菜单。 */
@Composable
internal fun GestureDirectionRow(
    label: String,
    icon: ImageVector,
    action: GestureAction,
    selected: Boolean,
    actions: List<GestureAction>,
    onClick: () -> Unit,
    onSelect: (GestureAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Box {
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) accent.copy(alpha = 0.10f) else chrome.surfaceAlt, RoundedCornerShape(14.dp))
                .noRippleClickable(onClick).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(label, color = chrome.onBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(gestureLabel(action), color = if (selected) accent else chrome.muted, fontSize = 14.sp)
        }
        DropdownMenu(expanded = selected, onDismissRequest = onDismiss) {
            actions.forEach { option ->
                DropdownMenuItem(text = { Text(gestureLabel(option)) }, onClick = { onSelect(option) })
            }
        }
    }
}

/** 按槽位（左、右、上、下，与 updateGestureActions 的顺序一致）写入草稿。 */
internal fun replace(config: MutableState<GestureConfig>, slot: Int, action: GestureAction) {
    val c = config.value
    config.value = when (slot) {
        0 -> c.copy(leftSwipe = action)
        1 -> c.copy(rightSwipe = action)
        2 -> c.copy(upSwipe = action)
        else -> c.copy(downSwipe = action)
    }
}
