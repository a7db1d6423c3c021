/*
 * Holds a move that waits on write permission, capturing the move's dependencies and the item and
 * folder at construction so the move can finish later in one suspend call.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.organize.OrganizeAction
import kotlinx.coroutines.CoroutineScope

/**
 * 写权限授予后执行待处理的 Move：把 (item, folder) 交给 finishMove.
 *
 * 闭包变量逐条攞出: move 解出 (item, folder).
 */
internal class MoveAfterPermission(
    private val move: Pair<MediaItem, String>,
    private val canOrganizeItems: (List<MediaItem>) -> List<MediaItem>,
    private val onQuotaReached: () -> Unit,
    private val knownFolderPaths: List<String>,
    private val onAction: (MediaItem, OrganizeAction) -> Boolean,
    private val context: Context,
    private val card: MutableState<CardState?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The pair must be built in (item, folder) order, since first becomes the item and second
        // the target folder; the other captured values pass through unchanged.
        finishMove(
            canOrganizeItems = canOrganizeItems,
            onQuotaReached = onQuotaReached,
            knownFolderPaths = knownFolderPaths,
            onAction = onAction,
            context = context,
            card = card,
            item = move.first,
            targetFolder = move.second,
        )
    }
}
