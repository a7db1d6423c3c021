/*
 * Sends the current code to the server, passes the result to onRedeemed on success or writes the
 * error text into message on failure, then clears busy.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteRedeemResult

internal suspend fun redeemCodeRequest(
    accessToken: String,
    code: MutableState<String>,
    onRedeemed: (RemoteRedeemResult) -> Unit,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { PhotoApi.redeemMembershipCode(accessToken, code.value) }
        .onSuccess(onRedeemed)
        .onFailure { message.value = it.message ?: "兑换失败，请稍后重试" }
    busy.value = false
}
