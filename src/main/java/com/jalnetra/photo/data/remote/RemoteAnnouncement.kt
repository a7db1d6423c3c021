/*
 * Holds one remote announcement; summary and publishedAt are nullable, but content is not.
 */
package com.jalnetra.photo.data.remote

data class RemoteAnnouncement(
    val id: Long,
    val type: String,
    val title: String,
    val summary: String?,
    val content: String,
    val publishedAt: String?,
)
