/*
 * Shows a big-video filter's label in a control row, taking its text from filterLabel for the
 * given item.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.BigVideoFilter
import com.jalnetra.photo.ui.theme.ThemeChrome

private class ControlRowLabel(
    private val item: BigVideoFilter,
    private val on: Boolean,
    private val accent: Color,
    private val chrome: ThemeChrome,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When on is true, the label uses the accent colour and semibold weight. Otherwise it uses
        // the theme's onBackground colour at normal weight.
        Text(
            filterLabel(item),
            color = if (on) accent else chrome.onBackground,
            fontSize = 14.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
