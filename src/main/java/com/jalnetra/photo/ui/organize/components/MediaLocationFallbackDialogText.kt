/*
 * Holds the dialog's explanation, in the theme's muted colour, that the file manager cannot jump
 * straight to the file, so the user can open it or copy the path. Content extends ColumnScope, so
 * it runs only inside a Column.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

/** 弹窗说明文字。 */
internal class MediaLocationFallbackDialogText(
    private val chrome: ThemeChrome,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = "当前文件管理器不支持从轻相册精准定位。你可以打开文件管理器首页，或复制路径后手动查找。",
            color = chrome.muted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
