/*
 * Room access to achievement sessions, their per-session media flags and per-owner unlocks. The
 * status strings OPEN, PENDING and SYNCED select sessions, and markSynced sets the last. Anonymous
 * rows, meaning sessions with a null owner and unlocks with an empty owner, can be bound to a user
 * later; unlocks can also be cleared. The visibility queries merge owned, ownerless and unlocked
 * sessions.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AchievementSessionDao {
    /**
     * A session is visible when the viewer owns it, when it has no owner, or when the viewer has
     * an unlock row whose code equals its sessionId; DISTINCT drops duplicates from the join. With
     * a null viewer the SQL equality tests never hold, so only ownerless sessions come back.
     */
    @Query("SELECT DISTINCT s.* FROM achievement_sessions s LEFT JOIN achievement_unlocks u ON s.sessionId = u.code AND u.ownerUserId = :viewer WHERE s.ownerUserId = :viewer OR s.ownerUserId IS NULL OR u.code IS NOT NULL ORDER BY s.startedAt DESC")
    suspend fun visible(viewer: String?): List<AchievementSessionEntity>

    @Query("SELECT * FROM achievement_unlocks WHERE ownerUserId = :owner")
    suspend fun unlocks(owner: String): List<AchievementUnlockEntity>

    /**
     * Applies the same filter as visible and re-emits whenever the joined tables change.
     */
    @Query("SELECT DISTINCT s.* FROM achievement_sessions s LEFT JOIN achievement_unlocks u ON s.sessionId = u.code AND u.ownerUserId = :viewer WHERE s.ownerUserId = :viewer OR s.ownerUserId IS NULL OR u.code IS NOT NULL ORDER BY s.startedAt DESC")
    fun observeVisible(viewer: String?): Flow<List<AchievementSessionEntity>>

    @Query("SELECT * FROM achievement_unlocks WHERE ownerUserId = :owner")
    fun observeUnlocks(owner: String): Flow<List<AchievementUnlockEntity>>

    /**
     * Returns the oldest first by createdAt, capped at limit, and also includes ownerless pending
     * sessions.
     */
    @Query("SELECT * FROM achievement_sessions WHERE status = 'PENDING' AND (ownerUserId = :userId OR ownerUserId IS NULL) ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pending(userId: String, limit: Int): List<AchievementSessionEntity>

    /**
     * Sessions mark anonymity with null while unlocks use an empty string, hence the two different
     * conditions here and below.
     */
    @Query("UPDATE achievement_sessions SET ownerUserId = :userId WHERE ownerUserId IS NULL")
    suspend fun bindAnonymous(userId: String)

    @Query("UPDATE achievement_unlocks SET ownerUserId = :userId WHERE ownerUserId = ''")
    suspend fun bindAnonymousUnlocks(userId: String)

    @Query("DELETE FROM achievement_unlocks WHERE ownerUserId = ''")
    suspend fun clearAnonymousUnlocks()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUnlock(unlock: AchievementUnlockEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sessions: List<AchievementSessionEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: AchievementSessionEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMedia(media: AchievementSessionMediaEntity)

    @Query("SELECT * FROM achievement_session_media WHERE sessionId = :sessionId AND mediaUri = :uri LIMIT 1")
    suspend fun media(sessionId: String, uri: String): AchievementSessionMediaEntity?

    @Update
    suspend fun update(session: AchievementSessionEntity)

    @Query("DELETE FROM achievement_session_media WHERE sessionId = :sessionId")
    suspend fun clearMedia(sessionId: String)

    @Query("DELETE FROM achievement_sessions WHERE sessionId = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM achievement_sessions WHERE status = 'OPEN' ORDER BY startedAt")
    suspend fun openSessions(): List<AchievementSessionEntity>

    @Query("SELECT * FROM achievement_sessions WHERE status = 'OPEN' ORDER BY startedAt DESC LIMIT 1")
    suspend fun latestOpen(): AchievementSessionEntity?

    @Query("SELECT COUNT(*) FROM achievement_sessions WHERE ownerUserId = :userId AND status = 'PENDING'")
    suspend fun pendingCount(userId: String): Int

    /**
     * These counts read the media flags; the session row keeps its own counter columns, which
     * these queries do not update.
     */
    @Query("SELECT COUNT(*) FROM achievement_session_media WHERE sessionId = :sessionId AND archived = 1")
    suspend fun archivedCount(sessionId: String): Int

    @Query("SELECT COUNT(*) FROM achievement_session_media WHERE sessionId = :sessionId AND organized = 1")
    suspend fun organizedCount(sessionId: String): Int

    /**
     * This also claims the listed sessions for userId; an empty ids list updates nothing.
     */
    @Query("UPDATE achievement_sessions SET ownerUserId = :userId, status = 'SYNCED', updatedAt = :now WHERE sessionId IN (:ids)")
    suspend fun markSynced(userId: String, ids: List<String>, now: Long)
}
