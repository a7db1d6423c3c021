/*
 * Carries two whole-second counts from a phone SMS request: how long until expiry and until a
 * resend.
 */
package com.jalnetra.photo.data.remote

data class RemotePhoneSmsResponse(
    val expiresInSeconds: Int,
    val resendInSeconds: Int
)
