/*
 * Shows a single muted status line inside a lazy list, offset 2dp from the start and 16dp from the
 * top.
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
internal fun LazyItemScope.AlbumOrganizingText(
    chrome: ThemeChrome,
) {
    // The LazyItemScope receiver only limits where this can be called, because the body never uses
    // the scope.
    Text(
        text = "正在整理相册…",
        color = chrome.muted,
        fontSize = 14.sp,
        modifier =
            Modifier.padding(
                start = 2.dp,
                top = 16.dp,
            ),
    )
}
