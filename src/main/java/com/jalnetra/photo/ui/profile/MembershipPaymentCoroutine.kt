/*
 * Runs a membership purchase: creates a server order, hands its order string to the Alipay payer,
 * then asks the server to confirm payment and stores the new membership locally. payingLabel is
 * the caller-owned progress state; each stage writes a label, and every return path resets it to
 * null.
 */
package com.jalnetra.photo.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.pay.AlipayPayer
import com.jalnetra.photo.data.pay.AlipayResult
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteMembershipPlan

internal suspend fun membershipPayment(
    context: Context,
    activity: Activity,
    token: String,
    payingLabel: MutableState<String?>,
    plan: RemoteMembershipPlan,
) {
    payingLabel.value = "正在创建订单"
    // Any exception from order creation becomes a toast with its message, or a fallback text when
    // the message is null.
    val order = runCatching { PhotoApi.createMembershipOrder(context, token, plan.code) }.getOrElse {
        Toast.makeText(context, it.message ?: "创建订单失败", Toast.LENGTH_LONG).show()
        payingLabel.value = null
        return
    }

    val orderString = order.orderString
    // A missing or blank order string is handled like unavailable payment because there is nothing
    // to launch; the server message is shown unless blank.
    if (!order.paymentAvailable || orderString.isNullOrBlank()) {
        Toast.makeText(context, order.message.ifBlank { "支付暂未开放" }, Toast.LENGTH_LONG).show()
        payingLabel.value = null
        return
    }

    payingLabel.value = "正在跳转支付宝"
    val result = AlipayPayer.pay(activity, orderString)
    // Cancelled and Failed end the flow; Success and Pending both go on to server confirmation.
    when (result) {
        is AlipayResult.Cancelled -> {
            Toast.makeText(context, "已取消支付", Toast.LENGTH_SHORT).show()
            payingLabel.value = null
            return
        }
        is AlipayResult.Failed -> {
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            payingLabel.value = null
            return
        }
        is AlipayResult.Success, is AlipayResult.Pending -> Unit
    }

    payingLabel.value = "正在确认支付结果"
    val status = confirmPayment(token, order.orderNo)
    // Only a paid status updates stored membership; otherwise, including a null status, the toast
    // depends on whether Alipay reported Success or Pending.
    if (status?.paid == true) {
        AuthSessionStore.updateMembership(context, status.memberLevel, status.memberExpireAt)
        Toast.makeText(context, "支付成功，会员已开通", Toast.LENGTH_LONG).show()
    } else if (result is AlipayResult.Success) {
        Toast.makeText(context, "支付已提交，会员到账可能稍有延迟", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "支付结果确认中，请稍后查看会员状态", Toast.LENGTH_LONG).show()
    }
    payingLabel.value = null
}
