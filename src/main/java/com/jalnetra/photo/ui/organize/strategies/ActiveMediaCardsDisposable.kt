/*
 * Effect disposal result that clears AppLogger's record of active media cards once its effect
 * leaves composition.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.DisposableEffectResult
import com.jalnetra.photo.AppLogger

/**
 * 释放时通过 [AppLogger.clearActiveMediaCards] 清空活动媒体卡片记录。
 */
class ActiveMediaCardsDisposable : DisposableEffectResult {
    override fun dispose() {
        AppLogger.clearActiveMediaCards()
    }
}
