/*
 * One row per URI, tracking a missing media reference with its scan count and timestamps.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "missing_media_reference")
data class MissingMediaReferenceEntity(
    @PrimaryKey val mediaUri: String,
    val missingSince: Long,
    val missingScanCount: Int,
    val lastCheckedAt: Long
)
