/*
 * Result of a redemption: plan name, member level, optional expiry and a message string.
 */
package com.jalnetra.photo.data.remote

data class RemoteRedeemResult(
    val planName: String,
    val memberLevel: String,
    val memberExpireAt: String?,
    val message: String
)
