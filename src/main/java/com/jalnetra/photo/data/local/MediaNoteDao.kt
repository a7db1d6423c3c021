/*
 * Room access to media_note, one note per media Uri as read by the single-row queries; upsert
 * replaces on conflict, deletes go by Uri, and the observe flows re-emit after each change.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaNoteDao {
    /**
     * Emits null while the Uri has no note, then the note once saved.
     */
    @Query("SELECT * FROM media_note WHERE mediaUri=:uri")
    fun observe(uri: String): Flow<MediaNoteEntity?>

    @Query("SELECT * FROM media_note")
    fun observeAll(): Flow<List<MediaNoteEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(note: MediaNoteEntity)

    @Query("DELETE FROM media_note WHERE mediaUri=:uri")
    suspend fun delete(uri: String)

    @Query("SELECT mediaUri FROM media_note")
    suspend fun allUris(): List<String>

    @Query("SELECT * FROM media_note WHERE mediaUri=:uri")
    suspend fun get(uri: String): MediaNoteEntity?

    @Query("DELETE FROM media_note WHERE mediaUri IN (:uris)")
    suspend fun deleteForUris(uris: List<String>)
}
