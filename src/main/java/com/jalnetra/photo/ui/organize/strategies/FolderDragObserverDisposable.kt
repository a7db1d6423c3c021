/*
 * Effect disposal result that removes the given observer from the owner's lifecycle, so it stops
 * receiving events once the folder-drag effect leaves composition.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 文件夹拖拽时注册的 [LifecycleEventObserver] 解绑逻辑。
 */
class FolderDragObserverDisposable(
    private val folderDragLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        folderDragLifecycle.lifecycle.removeObserver(observer)
    }
}
