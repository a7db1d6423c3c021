/*
 * Renders one compression task card in a lazy list from its index. The task is looked up in items,
 * and each card callback is wrapped in a remembered action object built from the task, context or
 * the supplied lambdas. The wrapped actions go to CompressionTaskCard, and comparisonState is
 * shared across all items through the click action.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

class ItemsContentItem(
    val items: List<VideoCompressionTaskEntity>,
    val context: Context,
    val onCancel: (VideoCompressionTaskEntity) -> Unit,
    val onRetry: (VideoCompressionTaskEntity) -> Unit,
    val onMarkOriginal: (VideoCompressionTaskEntity) -> Unit,
    val comparisonState: MutableState<VideoCompressionTaskEntity?>
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws IndexOutOfBoundsException
        // during composition.
        val task = items[index]
        // Each callback is remembered per task so the card receives stable instances
        val onClick = remember(task) { CompressionTaskComparisonAction(task, comparisonState) }
        val onLongClick =
            remember(context, task) { CompressionTaskContextAction(context, task) }

        // This action is keyed on context alone because it is built without the task, so one
        // instance is kept while the task changes.
        val onOpenVideoSettings = remember(context) { OpenVideoSettingsAction(context) }

        // It is rebuilt when the task or the onCancel lambda changes.
        val onCancelClick = remember(onCancel, task) { CancelCompressionAction(onCancel, task) }

        val onRetryClick = remember(onRetry, task) { RetryCompressionAction(onRetry, task) }

        val onMarkOriginalClick =
            remember(onMarkOriginal, task) { MarkOriginalAction(onMarkOriginal, task) }


        CompressionTaskCard(
            task = task,
            onClick = onClick,
            onLongClick = onLongClick,
            onOpenVideoSettings = onOpenVideoSettings,
            onCancel = onCancelClick,
            onRetry = onRetryClick,
            onMarkOriginal = onMarkOriginalClick,
        )
    }
}
