/*
 * One tag row; the composite key allows many tags per URI, but each tagKey only once.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity

@Entity(
    tableName = "media_tag",
    primaryKeys = ["mediaUri", "tagKey"]
)
data class MediaTagEntity(
    val mediaUri: String,
    val tag: String,
    val tagKey: String,
    val createdAt: Long
)
