/*
 * Lays out the reset, cancel and save buttons of a gesture settings dialog in one row. The buttons
 * act on state the caller owns. Reset writes the default config into the shared MutableState and
 * clears the direction being edited. Save passes the current config value to onSave. Cancel only
 * calls onDismiss and leaves the config state as it is.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.components.AppDialogButton
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.organize.strategies.GestureConfig

@Composable
internal fun GestureDialogButtons(
    onDismiss: () -> Unit,
    config: MutableState<GestureConfig>,
    onSave: (GestureConfig) -> Unit,
    editingDirection: MutableState<Int?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights 1, 0.8 and 0.9 split the row width so that reset gets the most space.
        AppDialogButton(
            text = "恢复默认",
            onClick = {
                config.value = GestureConfig.Default
                editingDirection.value = null
            },
            modifier = Modifier.weight(1f),
            tone = AppDialogTone.NEUTRAL,
        )
        AppDialogButton(
            text = "取消",
            onClick = onDismiss,
            modifier = Modifier.weight(0.8f),
            tone = AppDialogTone.NEUTRAL,
        )
        AppDialogButton(
            text = "保存",
            onClick = { onSave(config.value) },
            modifier = Modifier.weight(0.9f),
        )
    }
}
