/*
 * Holds a submission's status; the proof link, review note and redeem code may be null.
 */
package com.jalnetra.photo.data.remote

data class RemoteActivitySubmission(
    val status: String,
    val proofLink: String?,
    val hasImage: Boolean,
    val reviewNote: String?,
    val redeemCode: String?,
)
