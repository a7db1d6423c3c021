package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 1, so every instance built without one shares that id.
 */
@Entity(tableName = "similarity_index_state")
data class SimilarityIndexStateEntity(
    @PrimaryKey val id: Int = 1,
    val status: String,
    val processed: Int,
    val total: Int,
    val lastCompletedAt: Long,
    val message: String = ""
)
