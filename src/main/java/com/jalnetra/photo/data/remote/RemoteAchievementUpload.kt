package com.jalnetra.photo.data.remote

/** Session ids the server synced and rejected in an upload. */
data class RemoteAchievementUpload(
    val synced: List<String>,
    val rejected: List<String>,
)
