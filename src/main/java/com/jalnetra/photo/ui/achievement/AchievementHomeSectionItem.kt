/*
 * Lazy list item showing the badge section title, whose view-all action calls the supplied
 * onOpenAll callback.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 成就首页：勋章分区标题 */
class AchievementHomeSectionItem(
    private val onOpenAll: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("成就徽章", "查看全部", onOpenAll)
    }
}
