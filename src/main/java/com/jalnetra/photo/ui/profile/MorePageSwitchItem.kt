/*
 * Shows a single switch row for personalized recommendations that the user cannot turn on.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.MorePageSwitchItem(
    accent: Color,
    context: Context
) {
    SettingsGroup {
        // checked is a constant false and the callback stores nothing, so no tap changes the value
        // this row is given.
        GroupSwitchRow(
            title = "个性化推荐",
            subtitle = "本应用不涉及个性化推荐",
            icon = Icons.Rounded.Tune,
            tint = accent,
            checked = false,
            onCheckedChange = { enabled ->
                if (enabled) {
                    // Only an attempt to enable the switch shows this short toast; switching it
                    // off does nothing.
                    Toast.makeText(context, "本应用不涉及个性化推荐，无需开启", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
