/*
 * Shows the grey hint text inside the empty feedback-content field using the theme's muted colour.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.jalnetra.photo.ui.theme.ThemeChrome

@Composable internal fun FeedbackFormPlaceholder(chrome: ThemeChrome) =
    Text("请详细描述您遇到的问题或建议", color = chrome.muted)
