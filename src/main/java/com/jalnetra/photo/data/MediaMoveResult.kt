/*
 * Reports the moved items, an optional permission IntentSender, the blocked items and an optional
 * error message.
 */
package com.jalnetra.photo.data

import android.content.IntentSender

import com.jalnetra.photo.domain.MediaItem

data class MediaMoveResult(
    val moved: List<MediaItem>,
    val permissionSender: IntentSender? = null,
    val blocked: List<MediaItem> = emptyList(),
    val errorMessage: String? = null,
)
