package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface SimilarityDao {
    /**
     * REPLACE rewrites the whole row, so every column takes the new entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFeature(entity: SimilarityFeatureEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFeatures(items: List<SimilarityFeatureEntity>)

    @Query("SELECT * FROM similarity_photo_features WHERE uri = :uri")
    suspend fun feature(uri: String): SimilarityFeatureEntity?

    @Query("SELECT COUNT(*) FROM similarity_photo_features")
    suspend fun featureCount(): Int

    /**
     * Does nothing when no feature row has this uri.
     */
    @Query("UPDATE similarity_photo_features SET isFavorite = :favorite WHERE uri = :uri")
    suspend fun updateFeatureFavorite(uri: String, favorite: Boolean)

    /**
     * The same three conditions appear in readyFeatureCount and readyFeatureRows. Keep them
     * identical so counts match the rows returned.
     */
    @Query("SELECT * FROM similarity_photo_features WHERE embeddingVersion = :version AND embeddingStatus = 2 AND embedding IS NOT NULL")
    suspend fun readyFeatures(version: Int): List<SimilarityFeatureEntity>

    @Query("SELECT COUNT(*) FROM similarity_photo_features WHERE embeddingVersion = :version AND embeddingStatus = 2 AND embedding IS NOT NULL")
    suspend fun readyFeatureCount(version: Int): Int

    /**
     * ORDER BY uri fixes the row order, so stepping the offset by the limit covers each ready row
     * once, provided the table is unchanged between pages.
     */
    @Query("SELECT uri, capturedAt, embedding FROM similarity_photo_features WHERE embeddingVersion = :version AND embeddingStatus = 2 AND embedding IS NOT NULL ORDER BY uri LIMIT :limit OFFSET :offset")
    suspend fun readyFeatureRows(version: Int, limit: Int, offset: Int): List<SimilarityFeatureRow>

    /**
     * Each uri is bound as its own parameter. An empty list matches nothing.
     */
    @Query("SELECT * FROM similarity_photo_features WHERE uri IN (:uris)")
    suspend fun featuresForUris(uris: List<String>): List<SimilarityFeatureEntity>

    @Query("DELETE FROM similarity_photo_features WHERE uri IN (:uris)")
    suspend fun deleteFeatures(uris: List<String>)

    /**
     * Omits the embedding so scanning all rows stays light.
     */
    @Query("SELECT uri, captureTimeMs, width, height, isFavorite, embeddingVersion, embeddingStatus, failureReason FROM similarity_photo_features ORDER BY uri LIMIT :limit OFFSET :offset")
    suspend fun featureSignaturePage(limit: Int, offset: Int): List<SimilarityFeatureSignature>

    @Query("SELECT uri, captureTimeMs, width, height, isFavorite, embeddingVersion, embeddingStatus, failureReason FROM similarity_photo_features ORDER BY uri")
    suspend fun featureSignatures(): List<SimilarityFeatureSignature>

    @Query("SELECT uri FROM similarity_photo_features ORDER BY uri")
    suspend fun featureUris(): List<String>

    @Query("DELETE FROM similarity_pairs WHERE leftUri IN (:uris) OR rightUri IN (:uris)")
    suspend fun deletePairsInvolving(uris: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPairs(items: List<SimilarityPairEntity>)

    @Query("SELECT * FROM similarity_pairs")
    suspend fun allPairs(): List<SimilarityPairEntity>

    @Query("DELETE FROM similarity_pairs")
    suspend fun clearPairs()

    /**
     * Newest groups first. Among groups with the same date, larger groups come first.
     */
    @Query("SELECT * FROM similarity_groups ORDER BY creationDate DESC, photoCount DESC")
    fun observeGroups(): Flow<List<SimilarityGroupEntity>>

    /**
     * Keeps each group's members together, with the best member first and the rest by descending
     * score.
     */
    @Query("SELECT * FROM similarity_group_members ORDER BY groupId, isBest DESC, similarityScore DESC")
    fun observeMembers(): Flow<List<SimilarityGroupMemberEntity>>

    @Query("SELECT DISTINCT groupId FROM similarity_group_members WHERE photoUri IN (:uris)")
    suspend fun groupIdsContaining(uris: List<String>): List<String>

    /**
     * Not DISTINCT, and also matches photoUri, so the same id can appear more than once.
     */
    @Query("SELECT groupId FROM similarity_group_members WHERE centerUri IN (:uris) OR photoUri IN (:uris)")
    suspend fun groupIdsCenteredOn(uris: List<String>): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(items: List<SimilarityGroupEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(items: List<SimilarityGroupMemberEntity>)

    @Query("DELETE FROM similarity_groups WHERE groupId IN (:groupIds)")
    suspend fun deleteGroups(groupIds: List<String>)

    @Query("DELETE FROM similarity_group_members WHERE groupId IN (:groupIds)")
    suspend fun deleteMembersForGroups(groupIds: List<String>)

    @Query("DELETE FROM similarity_groups")
    suspend fun clearGroups()

    @Query("DELETE FROM similarity_group_members")
    suspend fun clearMembers()

    @Query("DELETE FROM similarity_groups WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    @Query("DELETE FROM similarity_group_members WHERE groupId = :groupId")
    suspend fun deleteMembers(groupId: String)

    @Query("SELECT COUNT(*) FROM similarity_groups")
    suspend fun groupCount(): Int

    @Query("SELECT COUNT(*) FROM similarity_groups")
    fun observeGroupCount(): Flow<Int>

    /**
     * A photo in several groups is counted once.
     */
    @Query("SELECT COUNT(DISTINCT photoUri) FROM similarity_group_members")
    fun observeReclaimableCount(): Flow<Int>

    @Query("SELECT * FROM similarity_exclusions ORDER BY leftUri, rightUri")
    suspend fun exclusions(): List<SimilarityExclusionEntity>

    @Query("SELECT * FROM similarity_exclusions ORDER BY leftUri, rightUri")
    fun observeExclusions(): Flow<List<SimilarityExclusionEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun exclude(entity: SimilarityExclusionEntity)

    /**
     * Matches both orders, so callers need not put the pair in a set order.
     */
    @Query("DELETE FROM similarity_exclusions WHERE (leftUri = :leftUri AND rightUri = :rightUri) OR (leftUri = :rightUri AND rightUri = :leftUri)")
    suspend fun removeExclusion(leftUri: String, rightUri: String)

    @Query("DELETE FROM similarity_exclusions WHERE leftUri IN (:uris) OR rightUri IN (:uris)")
    suspend fun deleteExclusionsInvolving(uris: List<String>)

    @Query("DELETE FROM similarity_exclusions")
    suspend fun clearExclusions()

    @Query("SELECT * FROM similarity_group_rejections")
    suspend fun rejections(): List<SimilarityRejectionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRejections(items: List<SimilarityRejectionEntity>)

    /**
     * Matches only the given order, unlike removeExclusion.
     */
    @Query("DELETE FROM similarity_group_rejections WHERE leftUri = :leftUri AND rightUri = :rightUri")
    suspend fun deleteRejection(leftUri: String, rightUri: String)

    @Query("DELETE FROM similarity_group_rejections WHERE leftUri IN (:uris) OR rightUri IN (:uris)")
    suspend fun deleteRejectionsInvolving(uris: List<String>)

    @Query("DELETE FROM similarity_group_rejections")
    suspend fun clearRejections()

    @Transaction
    suspend fun replaceGroupsAtomically(
        groups: List<SimilarityGroupEntity>,
        members: List<SimilarityGroupMemberEntity>,
    ) {
        // Both tables are cleared and refilled in one transaction, so readers never see them empty
        // partway through. Empty lists leave both tables empty.
        clearMembers()
        clearGroups()
        if (groups.isNotEmpty()) insertGroups(groups)
        if (members.isNotEmpty()) insertMembers(members)
    }

    /**
     * The index state is a single row with id 0.
     */
    @Query("SELECT * FROM similarity_index_state WHERE id = 0")
    suspend fun currentState(): SimilarityIndexStateEntity?

    @Query("SELECT * FROM similarity_index_state WHERE id = 0")
    fun observeState(): Flow<SimilarityIndexStateEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateState(entity: SimilarityIndexStateEntity)
}
