/*
 * Renders the redeem dialog's two buttons over caller-owned busy, code and message states. Confirm
 * needs an access token; it then sets busy, clears the message and launches redeemCodeRequest on
 * the given scope with those same states. Cancel dismisses only while not busy.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.remote.RemoteRedeemResult
import com.jalnetra.photo.ui.components.AppDialogActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RedeemCodeDialogActions(
    accessToken: String?,
    scope: CoroutineScope,
    onRedeemed: (RemoteRedeemResult) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    message: MutableState<String?>
) {
    AppDialogActions(
        primaryText = if (busy.value) "兑换中" else "立即兑换",
        onPrimary = {
            val value = accessToken
            if (value == null) {
                // No request starts and busy stays false, so confirm stays usable.
                message.value = "请先登录后再兑换"
            } else {
                // Set before launching, so confirm is disabled and shows loading at once.
                busy.value = true
                message.value = null
                scope.launch { redeemCodeRequest(value, code, onRedeemed, message, busy) }
            }
        },
        confirmEnabled = !busy.value && !code.value.isBlank(),
        confirmLoading = busy.value,
        secondaryLabel = "取消",
        onSecondary = {
            // 兑换进行中不响应取消
            if (!busy.value) {
                onDismiss()
            }
        }
    )
}
