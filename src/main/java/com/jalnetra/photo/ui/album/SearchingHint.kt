/*
 * Shows a fixed, muted in-progress line as a lazy list item, at 12sp with a smaller 10dp top
 * padding than the tip and no-result texts.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

@Composable
fun LazyItemScope.SearchingHint(chrome: ThemeChrome) {
    Text(
        text = "正在搜索…",
        color = chrome.muted,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 2.dp, top = 10.dp),
    )
}
