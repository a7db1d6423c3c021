/*
 * Starts an Alipay SDK payment for a prepared order string on the IO dispatcher and turns the map
 * the SDK returns into an AlipayResult. The resultStatus code picks the outcome, and failures
 * carry the SDK memo or a fixed fallback message when the memo is blank. An exception thrown while
 * starting the payment becomes a Failed result with status "EXCEPTION" instead of being rethrown.
 */
package com.jalnetra.photo.data.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.jalnetra.photo.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlipayPayer {
    private const val STATUS_SUCCESS = "9000"
    private const val STATUS_PROCESSING = "8000"
    private const val STATUS_REPEAT = "5000"
    private const val STATUS_CANCELLED = "6001"
    private const val STATUS_NETWORK_ERROR = "6002"
    private const val STATUS_UNKNOWN = "6004"

    suspend fun pay(activity: Activity, orderString: String): AlipayResult = withContext(Dispatchers.IO) {
        runCatching {
            // payV2 blocks its thread until the payment flow returns, which is why it runs inside
            // withContext(Dispatchers.IO).
            PayTask(activity).payV2(orderString, true)
        }.fold(
            onSuccess = { result ->
                val status = result?.get("resultStatus").orEmpty()
                val memo = result?.get("memo").orEmpty()
                AppLogger.log("Alipay", "支付宝返回 resultStatus=$status")
                when (status) {
                    // A null result map gives an empty status, which reaches the else branch as
                    // Failed with an empty status.
                    STATUS_SUCCESS -> AlipayResult.Success
                    STATUS_CANCELLED -> AlipayResult.Cancelled
                    STATUS_NETWORK_ERROR -> AlipayResult.Failed(
                        status,
                        memo.ifBlank { "网络异常，请检查网络后重试" }
                    )
                    // Statuses that are not a final outcome are reported as pending
                    STATUS_PROCESSING,
                    STATUS_REPEAT,
                    STATUS_UNKNOWN -> AlipayResult.Pending
                    else -> AlipayResult.Failed(
                        status,
                        memo.ifBlank { "支付失败，请稍后重试" }
                    )
                }
            },
            onFailure = { error ->
                AppLogger.log("Alipay", "调起支付宝失败: ${error.message}")
                AlipayResult.Failed("EXCEPTION", error.message ?: "调起支付宝失败")
            }
        )
    }
}
