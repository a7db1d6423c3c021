/*
 * Room access to favorite_media, where each media Uri appears at most once because it is the
 * primary key; add with REPLACE re-stamps createdAt for an existing favorite, and observeUris
 * re-emits newest-first after every change.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT mediaUri FROM favorite_media ORDER BY createdAt DESC")
    fun observeUris(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(entity: FavoriteMediaEntity)

    @Query("DELETE FROM favorite_media WHERE mediaUri=:uri")
    suspend fun remove(uri: String)

    @Query("DELETE FROM favorite_media WHERE mediaUri IN (:uris)")
    suspend fun removeByUris(uris: List<String>)

    @Query("SELECT COUNT(*) FROM favorite_media")
    suspend fun count(): Int

    @Query("SELECT mediaUri FROM favorite_media")
    suspend fun allUris(): List<String>

    /**
     * EXISTS yields 0 or 1, which Room reads as a Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_media WHERE mediaUri=:uri)")
    suspend fun contains(uri: String): Boolean
}
