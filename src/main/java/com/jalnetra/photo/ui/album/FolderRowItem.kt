/*
 * Lays out one row of a folder grid inside a lazy list, giving each FolderSection in rowFolders an
 * equal-width cell that holds a FolderRingCard. For each folder it counts how many items are
 * already in organizedUris. It finds the star state by looking up starredFolderKey(section.path)
 * in starredFolders, and builds two callbacks: one toggles the star through AlbumFolderStore, the
 * other hands the folder's items to onOpenOrganize. Because starredFolders.value is read during
 * composition, the row recomposes when that set changes.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.starredFolderKey
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope

/**
 * rowFolders should hold at most columnCount folders: repeat with a negative count runs zero
 * times, so an overfull row gets no spacers and its cells just shrink.
 */
@Composable
internal fun LazyItemScope.FolderRowItem(
    rowFolders: List<FolderSection>,
    columnCount: Int,
    organizedUris: Set<String>,
    context: Context,
    mediaType: MediaType,
    onOpenOrganize: (List<MediaItem>, OrganizeScope) -> Unit,
    starredFolders: State<Set<String>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The organized count and the star lookup are both recomputed on every recomposition of
        // the row.
        rowFolders.forEach { section ->
            val organizedCount = section.items.count { item -> item.uri.toString() in organizedUris }
            // Every Box and every Spacer takes weight 1f, so the row splits evenly into
            // columnCount cells; for example, columnCount 3 with two folders gives two cards and
            // one spacer, each a third wide.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                FolderRingCard(
                    section,
                    organizedCount,
                    organizedUris,
                    false,
                    starredFolders.value.contains(starredFolderKey(section.path)),
                    remember(context, section, mediaType) {
                        {
                            // This lambda is remembered with context, section and mediaType as
                            // keys, so the card gets the same callback instance until one of them
                            // changes.
                            AlbumFolderStore.toggleStarredFolder(
                                context,
                                section.path,
                                mediaType,
                            )
                        }
                    },
                    remember(onOpenOrganize, section) {
                        {
                            // The whole section.items list is passed, with the folder's path and
                            // name wrapped in OrganizeScope.Folder.
                            onOpenOrganize(
                                section.items,
                                OrganizeScope.Folder(
                                    section.path,
                                    section.name,
                                ),
                            )
                        }
                    },
                )
            }
        }
        // Fill a short row so the cards keep the same width as in full rows.
        repeat(columnCount - rowFolders.size) {
            Spacer(Modifier.weight(1f))
        }
    }
}
