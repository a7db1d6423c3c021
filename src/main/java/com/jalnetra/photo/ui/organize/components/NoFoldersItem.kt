/*
 * Renders a muted 12sp message, as a lazy list item, for the case where there are no folders to
 * organize yet.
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

internal class NoFoldersItem(
    private val chrome: ThemeChrome,
) {
    /**
     * This is a member extension on LazyItemScope, so callers must have this instance in scope
     * inside a lazy item block to reach it.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = "还没有可整理的文件夹",
            modifier = Modifier.padding(vertical = 16.dp),
            color = chrome.muted,
            fontSize = 12.sp,
        )
    }
}
