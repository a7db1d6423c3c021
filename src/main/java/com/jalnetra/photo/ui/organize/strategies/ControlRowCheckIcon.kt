/*
 * Draws the rounded check mark for a control row as a 16 dp icon tinted with the given accent
 * colour. A null contentDescription marks it as decorative, so accessibility services announce
 * nothing for it.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

private class ControlRowCheckIcon(
    private val accent: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = accent,
        )
    }
}
