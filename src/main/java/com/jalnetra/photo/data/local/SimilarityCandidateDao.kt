/*
 * Room access to a queue of URI pairs, each with an integer state, and to a one-row cursor holding
 * a fingerprint and a processed count. reset wipes both tables and starts a cursor at zero. After
 * that, append adds pairs and moves the count forward only while the stored fingerprint matches,
 * and page reads state-0 pairs in key order.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SimilarityCandidateDao {
    /**
     * Keyset paging: pass the last (leftUri, rightUri) of the previous page to get rows strictly
     * after it, e.g. after (a, c) comes (a, d), then (b, a). Rows that outcome moves out of state
     * 0 between pages therefore cannot shift later pages the way an offset would.
     */
    @Query(
        "SELECT * FROM similarity_candidate_queue WHERE state = 0 AND (leftUri > :left OR (leftUri = :left AND rightUri > :right)) ORDER BY leftUri, rightUri LIMIT :limit",
    )
    suspend fun page(left: String, right: String, limit: Int): List<SimilarityCandidateEntity>

    @Query("UPDATE similarity_candidate_queue SET state = :state WHERE leftUri = :left AND rightUri = :right")
    suspend fun outcome(left: String, right: String, state: Int)

    /**
     * Drops rows in states 1 and 3, keeping rows in states 0 and 2.
     */
    @Query("DELETE FROM similarity_candidate_queue WHERE state IN (1, 3)")
    suspend fun prepareVerification()

    @Query("SELECT * FROM similarity_candidate_cursor WHERE id = 1")
    suspend fun cursor(): SimilarityCandidateCursor?

    @Query("SELECT COUNT(*) FROM similarity_candidate_queue")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM similarity_candidate_queue WHERE state = 2")
    suspend fun pendingCount(): Int

    @Query("SELECT COUNT(*) FROM similarity_candidate_queue WHERE state = 3")
    suspend fun rejectedCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rows: List<SimilarityCandidateEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun cursor(row: SimilarityCandidateCursor)

    @Query("DELETE FROM similarity_candidate_cursor")
    suspend fun clearCursor()

    @Query("DELETE FROM similarity_candidate_queue")
    suspend fun clearPairs()

    @Transaction
    suspend fun append(fingerprint: String, processed: Int, rows: List<SimilarityCandidateEntity>) {
        // Throws if no cursor exists or it holds another fingerprint, before anything is written.
        check(cursor()?.fingerprint == fingerprint)
        insert(rows)
        cursor(SimilarityCandidateCursor(fingerprint = fingerprint, processed = processed))
    }

    @Transaction
    suspend fun reset(fingerprint: String) {
        // Clearing both tables before writing the new cursor leaves one cursor row, with processed
        // 0, for this fingerprint.
        clearPairs()
        clearCursor()
        cursor(SimilarityCandidateCursor(fingerprint = fingerprint, processed = 0))
    }
}
