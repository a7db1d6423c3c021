/*
 * Holds an order number with its status text, a paid flag, the member level and an optional
 * expiry.
 */
package com.jalnetra.photo.data.remote

data class RemoteMembershipOrderStatus(
    val orderNo: String,
    val status: String,
    val paid: Boolean,
    val memberLevel: String,
    val memberExpireAt: String?
)
