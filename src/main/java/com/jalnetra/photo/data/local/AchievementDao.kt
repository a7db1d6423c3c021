/*
 * Room access to the achievement log: events, media records keyed by uri, and one state row with
 * id 1. Every insert replaces an existing row with the same primary key, so inserting an event id
 * or uri again overwrites it. Flow queries re-emit when their table changes, while suspend queries
 * read once.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AchievementDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(event: AchievementEvent): Long
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveMedia(media: AchievementMedia)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertState(state: AchievementState)
    @Query("SELECT * FROM achievement_event ORDER BY createdAt DESC") fun observeEvents(): Flow<List<AchievementEvent>>
    /**
     * The bound is inclusive, so an event created exactly at since is returned; rows come newest
     * first, as in observeEvents.
     */
    @Query("SELECT * FROM achievement_event WHERE createdAt >= :since ORDER BY createdAt DESC") fun observeSince(since: Long): Flow<List<AchievementEvent>>
    @Query("SELECT * FROM achievement_event ORDER BY createdAt ASC") suspend fun allEvents(): List<AchievementEvent>
    @Query("SELECT * FROM achievement_event WHERE eventId = :id LIMIT 1") suspend fun event(id: String): AchievementEvent?
    @Query("SELECT * FROM achievement_media WHERE mediaUri = :uri LIMIT 1") suspend fun media(uri: String): AchievementMedia?
    @Query("SELECT COALESCE(MAX(createdAt), 0) FROM achievement_event WHERE mediaKey = :key") suspend fun latestTime(key: String): Long
    /**
     * Matches the uri against either mediaUri or chainId and returns the newest OUTPUT event; null
     * when neither column matches.
     */
    @Query("SELECT * FROM achievement_event WHERE kind = 'OUTPUT' AND (mediaUri = :uri OR chainId = :uri) ORDER BY createdAt DESC LIMIT 1") suspend fun output(uri: String): AchievementEvent?
    @Query("SELECT * FROM achievement_state WHERE id = 1") fun observeState(): Flow<AchievementState?>
    /**
     * Reads the single row with id 1; null until such a row has been inserted.
     */
    @Query("SELECT * FROM achievement_state WHERE id = 1 LIMIT 1") suspend fun state(): AchievementState?
}
