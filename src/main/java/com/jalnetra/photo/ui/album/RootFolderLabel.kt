/*
 * Draws a root path string as a one-line, muted, semibold heading that spans the full width of a
 * lazy list item.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * Can only be called inside a LazyItemScope, though the body never uses the receiver.
 */
@Composable
fun LazyItemScope.RootFolderLabel(chrome: ThemeChrome, root: String) {
    // A long root is cut with an ellipsis rather than wrapped, so the label keeps a one-line
    // height.
    Text(
        text = root,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 6.dp, end = 0.dp, bottom = 0.dp),
        color = chrome.muted,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
