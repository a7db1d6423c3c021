package com.jalnetra.photo.ui.organize

import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaItem

/**
 * 照片整理交互策略。
 *
 * 策略自行渲染交互界面。
 */
interface OrganizeStrategy {
    /**
     * 渲染交互界面。
     *
     * @param items        当前队列窗口（供策略渲染卡片 / 底图）
     * @param liveUris     当前媒体库仍存在的 uri；策略内按此裁剪自身快照
     * @param onAction     提交一次动作，返回 true 表示真的执行了
     * @param onComplete   整理完成回调（无更多照片）
     */
    @Composable
    fun Content(
        items: List<MediaItem>,
        liveUris: Set<String>,
        onAction: (item: MediaItem, action: OrganizeAction) -> Boolean,
        onComplete: () -> Unit
    )
}
