/*
 * Room row pairing a fingerprint string with a processed count; id defaults to 1, so rows built
 * without an id share one key.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "similarity_candidate_cursor")
data class SimilarityCandidateCursor(
    @PrimaryKey val id: Int = 1,
    val fingerprint: String,
    val processed: Int,
)
