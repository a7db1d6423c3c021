/*
 * Favorite marker keyed by media Uri, so each Uri appears once.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_media")
data class FavoriteMediaEntity(
    @PrimaryKey val mediaUri: String,
    val createdAt: Long,
)
