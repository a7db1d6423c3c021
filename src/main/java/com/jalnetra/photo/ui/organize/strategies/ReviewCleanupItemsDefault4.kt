/*
 * Renders one entry of the review-group list for a lazy list, given the item scope and an index
 * into $items. The group's draft comes from $seed, and every photo from $photos counts as pending
 * deletion exactly when its URI string is in the draft's deleteUris, and as kept otherwise. While
 * $busy is true, the thumbnails and both actions are disabled. Thumbnail taps and the modify
 * action both call $onOpen, and the undo action calls $onUnconfirm.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.ThemeChrome

// One entry of the review-group list: a summary of kept and pending photos,
// the group's photos in a row and the actions to modify or undo the group.
class ReviewCleanupItemsDefault4(
    private val `$items`: List<ReviewGroup>,
    private val `$seed`: kotlin.jvm.functions.Function1<ReviewGroup, SimilarityReviewDraft>,
    private val `$photos`: kotlin.jvm.functions.Function1<ReviewGroup, List<MediaItem>>,
    private val `$chrome`: ThemeChrome,
    private val `$busy`: Boolean,
    private val `$onOpen`: kotlin.jvm.functions.Function1<ReviewGroup, Unit>,
    private val `$accent`: Color,
    private val `$onUnconfirm`: kotlin.jvm.functions.Function1<ReviewGroup, Unit>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) : Unit {
        val group: ReviewGroup = `$items`[index]
        val draft: SimilarityReviewDraft = `$seed`(group)
        ReviewPanel {
            // Both counts test the same set, so together they always equal the photo count. For
            // example, 5 photos with 2 URIs in deleteUris give 3 kept and 2 pending. The match is
            // on uri.toString(), so deleteUris must hold URIs in that same string form.
            val keepCount: Int = `$photos`(group).count { !draft.deleteUris.contains(it.uri.toString()) }
            val deleteCount: Int = `$photos`(group).count { draft.deleteUris.contains(it.uri.toString()) }
            Text(
                text = "保留 " + keepCount + " 张 · 待删除 " + deleteCount + " 张",
                color = `$chrome`.onBackground,
            )
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each thumbnail's mark comes from the same deleteUris test, but a tap opens the
                // whole group rather than a single photo.
                items(`$photos`(group)) { photo ->
                    ReviewCleanupThumb(
                        photo = photo,
                        marked = draft.deleteUris.contains(photo.uri.toString()),
                        chrome = `$chrome`,
                        enabled = !`$busy`,
                        onClick = { `$onOpen`(group) },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both actions use weight(1f), so they split the row's width equally.
                ReviewGroupAction("修改本组", `$accent`, Modifier.weight(1f), !`$busy`) {
                    `$onOpen`(group)
                }
                ReviewGroupAction("撤销本组整理", `$chrome`.danger, Modifier.weight(1f), !`$busy`) {
                    `$onUnconfirm`(group)
                }
            }
        }
    }
}
