/*
 * Shows a muted 14sp loading message inside a lazy list item, indented slightly and spaced below
 * the content above it, with its colour taken from the theme chrome passed in.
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
private fun AlbumLoadingText(scope: LazyItemScope, chrome: ThemeChrome) = with(scope) {
    Text(
        "正在整理相册…",
        modifier = Modifier.padding(start = 2.dp, top = 16.dp),
        color = chrome.muted,
        fontSize = 14.sp,
    )
}
