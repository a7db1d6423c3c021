/*
 * Sends the account cancellation request and applies its outcome to UI state. On success it clears
 * the local session and closes the final confirmation; on failure it shows the error and leaves
 * the session in place.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.PhotoApi

/**
 * 注销账号：调用后端注销，成功后清除本地会话。
 */
internal suspend fun cancelAccount(
    token: String,
    context: Context,
    showCancellationFinalConfirm: MutableState<Boolean>,
    cancellingAccount: MutableState<Boolean>,
) {
    // runCatching turns any thrown exception into a failed result instead of letting it propagate.
    val result = runCatching { PhotoApi.cancelAccount(token) }
    if (result.isSuccess) {
        AuthSessionStore.clear(context)
        showCancellationFinalConfirm.value = false
        Toast.makeText(context, "账号已注销", Toast.LENGTH_LONG).show()
    }
    // If the message is null or blank, a generic retry text is shown.
    result.exceptionOrNull()?.let { e ->
        Toast.makeText(
            context,
            e.message?.takeIf { it.isNotBlank() } ?: "注销失败，请稍后重试",
            Toast.LENGTH_LONG,
        ).show()
    }
    // Reset on both paths, so the busy flag never stays set.
    cancellingAccount.value = false
}
