/*
 * Renders a muted hint telling the user to tap the pin beside a folder to keep it among the
 * frequent folders, as a lazy list item.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

internal class PinHintItem(
    private val chrome: ThemeChrome,
) {
    /**
     * The 17sp line height spaces the lines if this longer hint wraps onto more than one line.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = "点击文件夹右侧图钉，固定到常用归纳",
            modifier = Modifier.padding(bottom = 8.dp),
            color = chrome.muted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
