/*
 * Pairs a submission id with a flag telling whether it was accepted.
 */
package com.jalnetra.photo.data.remote

data class Submission(
    val id: String,
    val accepted: Boolean
)
