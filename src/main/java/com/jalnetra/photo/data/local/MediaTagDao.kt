/*
 * Room DAO over media_tag, where each row pairs one media URI with one tag identified by tagKey. A
 * Flow streams the full list newest first, and suspend queries give one-shot lookups. Writes
 * upsert, delete by key or URI, or swap all of a URI's tags at once through replaceForUri.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaTagDao {
    @Query(
        """
        SELECT mediaUri, tag, tagKey, createdAt
        FROM media_tag
        ORDER BY createdAt DESC
        """
    )
    fun observeAll(): Flow<List<MediaTagEntity>>

    /**
     * DISTINCT is needed because a URI has one row per tag, so this returns each tagged URI once.
     */
    @Query("SELECT DISTINCT mediaUri FROM media_tag")
    suspend fun allUris(): List<String>

    @Query("SELECT mediaUri, tag, tagKey, createdAt FROM media_tag WHERE mediaUri IN (:uris)")
    suspend fun forUris(uris: List<String>): List<MediaTagEntity>

    @Query("SELECT mediaUri, tag, tagKey, createdAt FROM media_tag WHERE mediaUri = :uri ORDER BY createdAt DESC")
    suspend fun forUri(uri: String): List<MediaTagEntity>

    @Query("SELECT COUNT(*) FROM media_tag")
    suspend fun count(): Int

    /**
     * A row whose (mediaUri, tagKey) pair already exists is updated in place, so adding the same
     * tag again refreshes its text and createdAt instead of adding a second row.
     */
    @Upsert
    suspend fun upsert(items: List<MediaTagEntity>)

    /**
     * Runs as one transaction, so observers of media_tag never see the URI with its old tags
     * deleted but the new ones not yet written.
     */
    @Transaction
    suspend fun replaceForUri(uri: String, items: List<MediaTagEntity>) {
        deleteForUri(uri)
        // An empty list just clears the URI's tags, and the upsert call is skipped.
        if (items.isNotEmpty()) {
            upsert(items)
        }
    }

    @Query("DELETE FROM media_tag WHERE mediaUri = :uri AND tagKey = :tagKey")
    suspend fun delete(uri: String, tagKey: String)

    @Query("DELETE FROM media_tag WHERE mediaUri = :uri")
    suspend fun deleteForUri(uri: String)

    @Query("DELETE FROM media_tag WHERE mediaUri IN (:uris)")
    suspend fun deleteForUris(uris: List<String>)
}
