/*
 * Because the interface is sealed, a when over it must cover all three cases, and a failure's
 * message may be null.
 */
package com.jalnetra.photo.ui.home

import android.content.IntentSender

/** 传统删除的结果：已删除、需用户确认或失败 */
sealed interface LegacyDeleteResult {
    data object Deleted : LegacyDeleteResult
    data class NeedsConsent(val intentSender: IntentSender) : LegacyDeleteResult
    data class Failed(val message: String?) : LegacyDeleteResult
}
