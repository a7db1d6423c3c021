/*
 * Stores one note per media URI in Room's media_note table, keyed by that URI.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media_note")
data class MediaNoteEntity(
    @PrimaryKey val mediaUri: String,
    val text: String,
    val updatedAt: Long
)
