/*
 * Renders the heading text shown above the full folder list as a lazy list item, taking its color
 * from the injected theme chrome.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

internal class AllFoldersTitleItem(
    private val chrome: ThemeChrome,
) {
    /**
     * This is a member extension on LazyItemScope, so a caller needs both a lazy item scope and
     * this instance in scope to call it.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = "全部文件夹",
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            color = chrome.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
