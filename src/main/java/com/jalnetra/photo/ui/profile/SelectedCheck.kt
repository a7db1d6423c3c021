/*
 * Shows a small check icon tinted with the candidate color when selected, and nothing otherwise.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SelectedCheck(
    selected: Boolean,
    candidateColor: Color,
) {
    // When the item is not selected, nothing is emitted, so the caller's layout reserves no space
    // for the icon.
    if (selected) {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = candidateColor,
        )
    }
}
