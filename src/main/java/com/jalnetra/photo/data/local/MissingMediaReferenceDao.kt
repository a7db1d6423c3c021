/*
 * Room DAO for missing_media_reference: loads every row at once, upserts rows keyed by mediaUri,
 * and deletes the rows for a batch of URIs.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface MissingMediaReferenceDao {
    @Query("SELECT mediaUri, missingSince, missingScanCount, lastCheckedAt FROM missing_media_reference")
    suspend fun all(): List<MissingMediaReferenceEntity>

    @Upsert
    suspend fun upsert(items: List<MissingMediaReferenceEntity>)

    @Query("DELETE FROM missing_media_reference WHERE mediaUri IN (:uris)")
    suspend fun deleteByUris(uris: List<String>)
}
