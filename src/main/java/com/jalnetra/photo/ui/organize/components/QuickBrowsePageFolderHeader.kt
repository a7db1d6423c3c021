/*
 * Draws the header line above the frequent-folders list: a bold title with the folder count and,
 * only when the list is non-empty, a text toggle for management mode. The title takes all leftover
 * width through weight, which pushes the toggle to the far end of the row. The caller owns the
 * managing flag; this composable only reads it to pick a label and calls onToggleManage on tap.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

@Composable
internal fun LazyItemScope.QuickBrowsePageFolderHeader(
    frequentFolders: List<String>,
    chrome: ThemeChrome,
    managing: Boolean,
    onToggleManage: () -> Unit,
    accent: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label reads 常用归纳（n/8） with n the list size, so three folders show 3/8; the 8 is
        // fixed text and nothing here limits the list.
        Text(
            text = "常用归纳（${frequentFolders.size}/8）",
            modifier = Modifier.weight(1f),
            color = chrome.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // With an empty list no toggle is drawn, so management mode cannot be switched on from
        // this header when there is nothing to manage.
        if (frequentFolders.isNotEmpty()) {
            // Shows 完成 (done) while managing and 管理 (manage) otherwise, in the accent colour.
            Text(
                text = if (managing) "完成" else "管理",
                modifier = Modifier.noRippleClickable(onToggleManage),
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
