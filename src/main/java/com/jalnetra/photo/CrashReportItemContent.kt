/*
 * Shows one crash-report item as a small monospaced Text in the theme chrome's muted colour;
 * Content must be called inside a LazyItemScope, such as a LazyColumn item block.
 */
package com.jalnetra.photo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * 崩溃报告对话框中以等宽字体显示崩溃内容的列表项。
 */
internal class CrashReportItemContent(
    private val chrome: ThemeChrome,
    private val crashContent: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A 16sp line height on 11sp text leaves about 5sp between lines, and since no maxLines is
        // set, the whole string is shown untruncated.
        Text(
            text = crashContent,
            color = chrome.muted,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp,
        )
    }
}
