/*
 * Draws one row of folder cards inside a lazy list. Each folder gets an equal-width cell showing
 * how many of its items are in the organized set and whether the folder is starred. Starring is
 * toggled through AlbumFolderStore for the current media type. Tapping a card's grid opens
 * organizing for just that folder's items.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.starredFolderKey
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope

// items DSL lambda：一行多列文件夹卡片
// 不足 columnCount 用 Spacer 占位
private class AlbumFolderRowContent(
    private val rowFolders: List<FolderSection>,
    private val columnCount: Int,
    private val organizedUris: Set<String>,
    private val context: Context,
    private val mediaType: MediaType,
    private val onOpenOrganize: (List<MediaItem>, OrganizeScope) -> Unit,
    private val starredFolders: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are matched by the string form of their uri, so organizedUris must hold
                // strings in that same form.
                rowFolders.forEach { section ->
                    val count = section.items.count { organizedUris.contains(it.uri.toString()) }
                    Box(Modifier.weight(1f)) {
                        // Reading starredFolders.value during composition ties this cell to that
                        // state, so a change to the starred set redraws the card.
                        val isStarred = starredFolders.value
                            .contains(starredFolderKey(section.path))
                        FolderRingCard(
                            section = section,
                            count = count,
                            organizedUris = organizedUris,
                            showOrganizedMode = true,
                            isStarred = isStarred,
                            onToggleStarred = {
                                AlbumFolderStore.toggleStarredFolder(context, section.path, mediaType)
                            },
                            onGrid = {
                            onOpenOrganize(section.items, OrganizeScope.Folder(section.path, section.name))
                        },
                        )
                    }
                }
                // With columnCount 3 and two folders, this is 1 spacer. If a row had more folders
                // than columns, repeat would run zero times.
                val fillCount = columnCount - rowFolders.size
                repeat(fillCount) {
                    // Spacers use the same weight as the card cells, so cards in a short row keep
                    // the full-row width.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
