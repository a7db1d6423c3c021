/*
 * Holds the full details of one remote activity: content is always present, while mySubmission may
 * be null.
 */
package com.jalnetra.photo.data.remote

data class RemoteActivityDetail(
    val id: Long,
    val title: String,
    val summary: String?,
    val content: String,
    val planName: String?,
    val durationDays: Int?,
    val startAt: String?,
    val endAt: String?,
    val showContact: Boolean,
    val ongoing: Boolean,
    val mySubmission: RemoteActivitySubmission?,
)
