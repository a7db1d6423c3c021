/*
 * Shows a fixed, muted instruction line as a lazy list item, in the same 13sp size and 20dp top
 * padding as NoResultText, plus 8dp end padding so wrapped text stays off the right edge.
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
fun LazyItemScope.SearchTipText(chrome: ThemeChrome) {
    Text(
        text = "输入备注、标签或文件名查找文件。备注可在预览或滑动整理页添加。",
        color = chrome.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 2.dp, top = 20.dp, end = 8.dp),
    )
}
