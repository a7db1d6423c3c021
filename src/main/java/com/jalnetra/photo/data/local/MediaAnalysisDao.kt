/*
 * Caches per-media analysis results in three tables looked up by media Uri: photo quality,
 * screenshot text and motion. Saves use REPLACE, so a conflicting row is overwritten, and the
 * observe flows re-emit whole tables on change. saveAnalysisBatch is the merge path for quality,
 * carrying a stored decision forward while the signature matches, and writes motion rows in the
 * same transaction.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaAnalysisDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveQuality(value: PhotoQualityEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveQualityBatch(values: List<PhotoQualityEntity>)

    @Query("SELECT * FROM photo_quality WHERE mediaUri=:uri")
    suspend fun quality(uri: String): PhotoQualityEntity?

    @Query("SELECT * FROM photo_quality WHERE mediaUri IN (:uris)")
    suspend fun qualityForUris(uris: List<String>): List<PhotoQualityEntity>

    @Query("SELECT * FROM photo_quality")
    suspend fun allQuality(): List<PhotoQualityEntity>

    @Query("SELECT * FROM photo_quality")
    fun observeQuality(): Flow<List<PhotoQualityEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveText(value: ScreenshotTextEntity)

    @Query("SELECT * FROM screenshot_text WHERE mediaUri=:uri")
    suspend fun text(uri: String): ScreenshotTextEntity?

    @Query("SELECT * FROM screenshot_text")
    suspend fun allText(): List<ScreenshotTextEntity>

    @Query("SELECT * FROM screenshot_text")
    fun observeText(): Flow<List<ScreenshotTextEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMotion(value: MotionCacheEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMotionBatch(values: List<MotionCacheEntity>)

    @Query("SELECT * FROM media_motion_cache WHERE mediaUri=:uri")
    suspend fun motion(uri: String): MotionCacheEntity?

    @Query("SELECT * FROM media_motion_cache WHERE mediaUri IN (:uris)")
    suspend fun motionForUris(uris: List<String>): List<MotionCacheEntity>

    @Query("SELECT * FROM media_motion_cache")
    suspend fun allMotion(): List<MotionCacheEntity>

    @Query("SELECT * FROM media_motion_cache")
    fun observeMotion(): Flow<List<MotionCacheEntity>>

    @Query("DELETE FROM photo_quality")
    suspend fun clearQuality()

    /**
     * Turns every SKIP decision back to ANALYZE; other decisions and the other columns stay as
     * they are.
     */
    @Query("UPDATE photo_quality SET decision = 'ANALYZE' WHERE decision = 'SKIP'")
    suspend fun restoreSkippedQuality()

    /**
     * Changes no row when the Uri has no quality entry.
     */
    @Query("UPDATE photo_quality SET decision = :decision WHERE mediaUri = :uri")
    suspend fun updateDecision(uri: String, decision: String)
    @Query("DELETE FROM screenshot_text")
    suspend fun clearText()

    /**
     * The read of existing decisions and both writes run as one transaction, so no other write
     * lands between the lookup and the overwrite.
     */
    @Transaction
    suspend fun saveAnalysisBatch(
        quality: List<PhotoQualityEntity>,
        motion: List<MotionCacheEntity>,
    ) {
        if (quality.isNotEmpty()) {
            // One IN query covers the whole batch; associateBy keeps the last row per Uri.
            val existing = qualityForUris(quality.map { it.mediaUri }).associateBy { it.mediaUri }
            // Keep the stored decision when the media signature is unchanged
            saveQualityBatch(
                quality.map { value ->
                    val previous = existing[value.mediaUri]?.takeIf { it.signature == value.signature }
                    // Example: a stored row with signature s1 and decision SKIP plus a new value
                    // with s1 gives SKIP; a new value with s2 keeps its own decision, so changed
                    // media is decided afresh.
                    if (previous != null) value.copy(decision = previous.decision) else value
                },
            )
        }
        if (motion.isNotEmpty()) saveMotionBatch(motion)
    }
}
