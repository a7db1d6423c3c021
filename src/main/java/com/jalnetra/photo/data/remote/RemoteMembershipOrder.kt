/*
 * Holds an order's number, status and message, a payment flag and an optional order string.
 */
package com.jalnetra.photo.data.remote

data class RemoteMembershipOrder(
    val orderNo: String,
    val status: String,
    val paymentAvailable: Boolean,
    val orderString: String?,
    val message: String,
)
