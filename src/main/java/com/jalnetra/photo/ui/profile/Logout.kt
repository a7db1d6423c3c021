/*
 * Logs the user out. The server call is best effort, so clearing the session, resetting flags and
 * showing the toast always follow.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.PhotoApi

/**
 * 退出登录：调用服务端登出（失败也继续），
 * 然后清除本地会话。
 */
internal suspend fun logout(
    context: Context,
    token: String,
    loggingOut: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    // The result is discarded, so a failed server call never blocks the local logout.
    runCatching { PhotoApi.logout(token) }
    AuthSessionStore.clear(context)
    loggingOut.value = false
    showLogoutConfirm.value = false
    Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
}
