/*
 * Draws the header row above the album folder list: a muted label, a starred-only filter toggle,
 * and a tappable accent-colored link to folder management. The filter shows the value of the
 * onlyStarredFolders State, but toggling reads and negates the value stored in AlbumFolderStore,
 * and nothing here writes to that State directly. Tapping the link only invokes
 * onOpenFolderOrganize, leaving navigation to the caller. Both accent-colored children read
 * LocalAppAccent, so they follow whatever accent an enclosing composition provides.
 */
package com.jalnetra.photo.ui.album

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

@Composable
internal fun LazyItemScope.FolderOrganizeHeader(
    chrome: ThemeChrome,
    context: Context,
    mediaType: MediaType,
    onlyStarredFolders: State<Boolean>,
    onOpenFolderOrganize: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the label take all the leftover width, which pushes the filter and the
        // link to the end of the row.
        Text(
            text = "相簿目录",
            color = chrome.muted,
            fontSize = 13.sp,
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 2.dp),
        )
        // The toggle negates the persisted value, not the displayed onlyStarred value, so each
        // write is based on the store even if the shown State lags behind it.
        StarredFolderFilter(
            onlyStarred = onlyStarredFolders.value,
            onToggle = {
                // Flip the stored starred-only setting for this media type
                AlbumFolderStore.setOnlyStarredFolders(
                    context,
                    !AlbumFolderStore.onlyStarredFolders(context, mediaType),
                    mediaType,
                )
            },
        )
        // This fixed gap keeps the filter and the link from touching, since the outer row has no
        // arrangement spacing.
        Spacer(Modifier.width(6.dp))
        // Clipping before the clickable makes the tap region follow the 10dp rounded corners, and
        // the padding placed after it enlarges the touch area inside that clip.
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .noRippleClickable { onOpenFolderOrganize() }
                    .padding(horizontal = 8.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // With a null contentDescription the icon is decorative, so the text beside it serves
            // as the link's accessible label.
            Icon(
                imageVector = Icons.Rounded.Folder,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = LocalAppAccent.current,
            )
            Text(
                "相簿管理",
                color = LocalAppAccent.current,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
