/*
 * Renders a muted message, as a lazy list item with 20dp vertical padding, for when no folder
 * matches.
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

internal class NoMatchItem(
    private val chrome: ThemeChrome,
) {
    /**
     * Like the other item composables, this is a member extension, so it needs both a
     * LazyItemScope and this instance to be called.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = "没有匹配的文件夹",
            modifier = Modifier.padding(vertical = 20.dp),
            color = chrome.muted,
            fontSize = 12.sp,
        )
    }
}
