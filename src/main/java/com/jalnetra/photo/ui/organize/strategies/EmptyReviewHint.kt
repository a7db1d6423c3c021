/*
 * Shows a fixed hint about there being no photos to clean up, drawn as plain text in the theme's
 * muted colour.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.theme.ThemeChrome

private class EmptyReviewHint(
    private val chrome: ThemeChrome,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "暂无待清理照片，请先确认挑选结果。",
            color = chrome.muted,
        )
    }
}
