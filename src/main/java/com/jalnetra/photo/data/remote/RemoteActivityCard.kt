/*
 * Holds one activity from a remote list, where every field except id and title may be null.
 */
package com.jalnetra.photo.data.remote

data class RemoteActivityCard(
    val id: Long,
    val title: String,
    val summary: String?,
    val planName: String?,
    val durationDays: Int?,
    val startAt: String?,
    val endAt: String?,
    val myStatus: String?,
)
