/*
 * Outcomes of an Alipay payment attempt; only Failed carries a status code and message.
 */
package com.jalnetra.photo.data.pay

sealed interface AlipayResult {
    data object Success : AlipayResult
    data object Pending : AlipayResult
    data object Cancelled : AlipayResult
    data class Failed(val status: String, val message: String) : AlipayResult
}
