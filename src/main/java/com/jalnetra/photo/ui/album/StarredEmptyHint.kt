/*
 * Builds a centred block for the starred-folder view of a lazy list: a star icon, a status line, a
 * tip, and a tappable link. The status line reads starredFolders.value, which ties its text to
 * that state. The link calls AlbumFolderStore with the given context and mediaType.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 仅星标文件夹且当前无可见文件夹时的提示块。 */
@Composable
fun LazyItemScope.StarredEmptyHint(
    chrome: ThemeChrome,
    context: Context,
    mediaType: MediaType,
    starredFolders: State<Set<String>>,
) {
    // The 28dp vertical padding sets the block apart within the list, and the 8dp spacing sits
    // between each child.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is only decorative, so contentDescription is null.
        Icon(
            imageVector = Icons.Rounded.StarBorder,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = chrome.muted,
        )
        // An empty set means nothing is starred yet. A non-empty set means starred folders exist
        // but none is shown now.
        Text(
            text = if (starredFolders.value.isEmpty()) {
                "还没有星标文件夹"
            } else {
                "当前没有可显示的星标文件夹"
            },
            color = chrome.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = "点击相簿上的星星，关注你常看的文件夹",
            color = chrome.muted,
            fontSize = 12.sp,
        )
        // Passing false turns off the starred-only setting for this mediaType. The clickable comes
        // before the padding, so the padded area also takes taps.
        Text(
            text = "查看全部相簿",
            modifier = Modifier
                .noRippleClickable { AlbumFolderStore.setOnlyStarredFolders(context, false, mediaType) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = LocalAppAccent.current,
            fontSize = 12.sp,
        )
    }
}
