/*
 * Holds one remote activity card and its open callback, and renders them through ActivityPromoCard
 * when invoked inside a lazy list item.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalnetra.photo.data.remote.RemoteActivityCard

internal class ActivityPromoItemContent(
    private val activity: RemoteActivityCard,
    private val onOpenActivity: (Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ActivityPromoCard(activity, onOpenActivity)
    }
}
