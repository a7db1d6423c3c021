/*
 * Room DAO over organize_record, which holds one row per media URI with a status string, timestamp
 * and size. Suspend methods return one-shot snapshots, counts and deletes. Flow methods emit again
 * whenever the table changes and cover lists, counts and summed sizes, some filtered by status.
 * All writes go through a single-record upsert.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface OrganizeDao {
    /**
     * Sorted oldest first, unlike observeAllRecordsOrdered, which is newest first.
     */
    @Query("SELECT * FROM organize_record ORDER BY organizedAt ASC")
    suspend fun allForAchievements(): List<OrganizeRecordEntity>

    @Query("SELECT * FROM organize_record")
    suspend fun allRecordsSnapshot(): List<OrganizeRecordEntity>

    @Query("SELECT mediaUri FROM organize_record")
    suspend fun allUris(): List<String>

    @Query("DELETE FROM organize_record")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM organize_record")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM organize_record WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    @Query("DELETE FROM organize_record WHERE mediaUri = :uri")
    suspend fun delete(uri: String)

    @Query("DELETE FROM organize_record WHERE status = :status")
    suspend fun deleteByStatus(status: String)

    @Query("DELETE FROM organize_record WHERE mediaUri IN (:uris)")
    suspend fun deleteByUris(uris: List<String>)

    /**
     * mediaUri is the primary key, so LIMIT 1 never drops a match; returns null when the URI has
     * no record.
     */
    @Query("SELECT * FROM organize_record WHERE mediaUri = :uri LIMIT 1")
    suspend fun get(uri: String): OrganizeRecordEntity?

    @Query("SELECT * FROM organize_record")
    fun observeAllRecords(): Flow<List<OrganizeRecordEntity>>

    @Query("SELECT * FROM organize_record ORDER BY organizedAt DESC")
    fun observeAllRecordsOrdered(): Flow<List<OrganizeRecordEntity>>

    @Query("SELECT mediaUri FROM organize_record")
    fun observeAllUris(): Flow<List<String>>

    @Query("SELECT * FROM organize_record WHERE status = :status ORDER BY organizedAt DESC")
    fun observeByStatus(status: String): Flow<List<OrganizeRecordEntity>>

    @Query("SELECT COUNT(*) FROM organize_record")
    fun observeCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM organize_record WHERE status = :status")
    fun observeCountByStatus(status: String): Flow<Int>

    /**
     * SUM over zero rows gives NULL in SQL; COALESCE turns that into 0, so the Flow<Long> never
     * receives null.
     */
    @Query("SELECT COALESCE(SUM(mediaSize), 0) FROM organize_record WHERE status = :status")
    fun observeTotalSizeByStatus(status: String): Flow<Long>

    /**
     * For an existing mediaUri, the whole row is replaced, so status, time and size all come from
     * the new record.
     */
    @Upsert
    suspend fun upsert(record: OrganizeRecordEntity)
}
