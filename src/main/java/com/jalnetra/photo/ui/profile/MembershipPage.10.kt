package com.jalnetra.photo.ui.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteMembershipOrderStatus
import com.jalnetra.photo.data.remote.RemoteMembershipPlan
import com.jalnetra.photo.data.remote.RemoteRedeemResult
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.util.DisplayLabels
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
private fun RedeemCodeDialog(
    accessToken: String,
    onDismiss: () -> Unit,
    onRedeemed: (RemoteRedeemResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Back press and outside taps are ignored while a redeem request is in flight.
    Dialog(onDismissRequest = { if (!loading) onDismiss() }) {
        AppDialogSurface(
            title = "使用兑换码",
            message = "输入兑换码即可开通对应会员，不区分大小写",
            icon = Icons.Rounded.CardGiftcard,
            onDismiss = { if (!loading) onDismiss() },
            content = {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it; error = null },
                    label = { Text("兑换码") },
                    singleLine = true,
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth(),
                )
                AnimatedVisibility(visible = error != null) {
                    // The text stays on screen during the exit animation after error is cleared,
                    // so it needs a non-null fallback.
                    Text(
                        error ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            },
            actions = {
                TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
                TextButton(
                    onClick = {
                        loading = true
                        error = null
                        scope.launch {
                            // Whitespace around the entered code is not sent.
                            runCatching { PhotoApi.redeemCode(accessToken, code.trim()) }
                                .onSuccess { result -> onRedeemed(result) }
                                .onFailure { e -> error = friendlyPhotoError(e, "兑换失败，请检查兑换码") }
                            // Runs after either outcome, re-enabling the field and buttons.
                            loading = false
                        }
                    },
                    enabled = code.isNotBlank() && !loading,
                ) { Text("确认兑换") }
            },
        )
    }
}

// 下单后轮询服务端订单状态：已支付即返回，否则返回最后一次查到的状态。
private suspend fun confirmPayment(accessToken: String, orderNo: String): RemoteMembershipOrderStatus? {
    var last: RemoteMembershipOrderStatus? = null
    // Up to 5 queries spaced 1500 ms apart, so about 6 s of waiting at most; a failed query is
    // skipped and never ends polling early.
    repeat(5) { attempt ->
        if (attempt > 0) delay(1500)
        val result = runCatching { PhotoApi.membershipOrderStatus(accessToken, orderNo) }.getOrNull()
        if (result != null) {
            last = result
            if (result.paid) return result
        }
    }
    // Null only when every query failed; otherwise the last status seen, which may still be
    // unpaid.
    return last
}

fun memberExpireLabel(memberLevel: String, memberExpireAt: String?): String {
    // Level match ignores case; a blank or missing expiry counts as permanent.
    return if (!memberLevel.equals("VIP", true)) {
        "升级会员解锁全部高级能力"
    } else if (memberExpireAt.isNullOrBlank()) {
        "已开通永久会员"
    } else {
        "有效期至 ${memberExpireAt.take(10)}"
    }
}

/**
 * Whole amounts drop decimals: 2000 gives "20", 1990 gives "19.90".
 */
private fun yuan(cents: Long): String {
    return if (cents % 100L == 0L) {
        "${cents / 100L}"
    } else {
        // A fixed locale keeps the decimal separator a dot whatever the device locale is.
        String.format(Locale.CHINA, "%.2f", cents / 100.0)
    }
}

private fun planDurationLabel(plan: RemoteMembershipPlan): String {
    return DisplayLabels.durationType(plan.durationType, plan.durationDays)
}
