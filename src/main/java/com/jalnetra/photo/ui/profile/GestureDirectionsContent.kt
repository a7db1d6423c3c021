/*
 * Renders one selectable row per gesture direction and sends each pick into the shared gesture
 * config. editingDirection holds the index of the row whose action choice is open, or null, so at
 * most one row is open at a time. Picking an action passes the config, the mapped config index and
 * that action to replace, then closes the row.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.organize.strategies.GestureAction
import com.jalnetra.photo.ui.organize.strategies.GestureConfig

@Composable
internal fun ColumnScope.GestureDirectionsContent(
    directions: List<Triple<String, ImageVector, GestureAction>>,
    actions: List<GestureAction>,
    config: MutableState<GestureConfig>,
    editingDirection: MutableState<Int?>,
    configIndexes: List<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The same index reads directions and configIndexes, so configIndexes needs at least as
        // many entries as directions.
        directions.forEachIndexed { index, (label, icon, action) ->
            val selected = editingDirection.value == index
            GestureDirectionRow(
                label = label,
                icon = icon,
                action = action,
                selected = selected,
                actions = actions,
                onClick = { editingDirection.value = if (editingDirection.value == index) null else index },
                onSelect = { selectedAction ->
                    replace(config, configIndexes[index], selectedAction)
                    editingDirection.value = null
                },
                onDismiss = { editingDirection.value = null },
            )
        }
    }
}
