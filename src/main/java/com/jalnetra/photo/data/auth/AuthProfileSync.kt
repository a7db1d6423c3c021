/*
 * Refreshes the signed-in user's profile from the server and stores it through AuthSessionStore,
 * doing nothing when no session exists.
 */
package com.jalnetra.photo.data.auth

import android.content.Context
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.remote.ApiException
import com.jalnetra.photo.data.remote.PhotoApi

object AuthProfileSync {
    suspend fun refresh(context: Context) {
        val accessToken = AuthSessionStore.session.value?.accessToken ?: return
        runCatching { PhotoApi.currentUser(accessToken) }
            .onSuccess { AuthSessionStore.updateProfile(context, it) }
            .onFailure { error ->
                AppLogger.log("Auth", "刷新会员资料失败: ${error.message}")
                val code = (error as? ApiException)?.code
                // Only these two codes end the session; other failures, such as network errors,
                // leave it in place.
                if (code == "AUTH_EXPIRED" || code == "AUTH_USER_DISABLED") {
                    AuthSessionStore.clear(context)
                }
            }
    }
}
