/*
 * Room access to the similarity tables: per-media feature rows, pair rows, groups with their
 * members, exclusions, rejections and a single index-state row. Features are upserted and read
 * back filtered by algorithm version and READY status, either in full or in mediaUri-ordered
 * pages. Groups and members are swapped together through replaceGroupsAtomically. The observe
 * methods return Flows that emit again when their queried tables change.
 */
package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface SimilarityDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFeature(entity: SimilarityFeatureEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFeatures(items: List<SimilarityFeatureEntity>)

    /**
     * Returns null when no row has this mediaUri.
     */
    @Query("SELECT * FROM similarity_feature WHERE mediaUri = :uri")
    suspend fun feature(uri: String): SimilarityFeatureEntity?

    @Query("SELECT COUNT(*) FROM similarity_feature")
    suspend fun featureCount(): Int

    /**
     * Changes nothing, without error, if the uri has no feature row.
     */
    @Query("UPDATE similarity_feature SET isFavorite = :favorite WHERE mediaUri = :uri")
    suspend fun updateFeatureFavorite(uri: String, favorite: Boolean)

    @Query("SELECT * FROM similarity_feature WHERE algorithmVersion = :version AND status = 'READY'")
    suspend fun readyFeatures(version: Int): List<SimilarityFeatureEntity>

    @Query("SELECT COUNT(*) FROM similarity_feature WHERE algorithmVersion = :version AND status = 'READY'")
    suspend fun readyFeatureCount(version: Int): Int

    /**
     * ORDER BY mediaUri fixes the row order, so stepping the offset by the limit covers each ready row
     * once, provided the table is unchanged between pages.
     */
    @Query("SELECT mediaUri, mediaSize, sha256, pHash, dHash, colorHistogram, sharpness, qualityScore, width, height, dateTaken, isFavorite FROM similarity_feature WHERE algorithmVersion = :version AND status = 'READY' ORDER BY mediaUri LIMIT :limit OFFSET :offset")
    suspend fun readyFeatureRows(version: Int, limit: Int, offset: Int): List<SimilarityFeatureRow>

    /**
     * Uris with no feature row are simply absent from the result, and rows come in no fixed order.
     */
    @Query("SELECT * FROM similarity_feature WHERE mediaUri IN (:uris)")
    suspend fun featuresForUris(uris: List<String>): List<SimilarityFeatureEntity>

    @Query("DELETE FROM similarity_feature WHERE mediaUri IN (:uris)")
    suspend fun deleteFeatures(uris: List<String>)

    /**
     * Offset paging over every row whatever its version or status; e.g. limit 500 with offsets 0,
     * 500 and 1000 reads rows 1 to 1500 in mediaUri order, if the table does not change meanwhile.
     */
    @Query("SELECT mediaUri, mediaSize, dateModified, algorithmVersion, isFavorite, status, width, height, dateTaken FROM similarity_feature ORDER BY mediaUri LIMIT :limit OFFSET :offset")
    suspend fun featureSignaturePage(limit: Int, offset: Int): List<SimilarityFeatureSignature>

    /**
     * Unpaged form of featureSignaturePage, loading every row at once.
     */
    @Query("SELECT mediaUri, mediaSize, dateModified, algorithmVersion, isFavorite, status, width, height, dateTaken FROM similarity_feature ORDER BY mediaUri")
    suspend fun featureSignatures(): List<SimilarityFeatureSignature>

    @Query("SELECT mediaUri FROM similarity_feature ORDER BY mediaUri")
    suspend fun featureUris(): List<String>

    /**
     * Removes a pair if either side is in the list, whichever orientation it was stored in.
     */
    @Query("DELETE FROM similarity_pair WHERE leftUri IN (:uris) OR rightUri IN (:uris)")
    suspend fun deletePairsInvolving(uris: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPairs(items: List<SimilarityPairEntity>)

    @Query("SELECT * FROM similarity_pair")
    suspend fun allPairs(): List<SimilarityPairEntity>

    @Query("DELETE FROM similarity_pair")
    suspend fun clearPairs()

    /**
     * Newest groups come first; among equal updatedAt, groups with more members come first.
     */
    @Query("SELECT * FROM similarity_group ORDER BY updatedAt DESC, memberCount DESC")
    fun observeGroups(): Flow<List<SimilarityGroupEntity>>

    /**
     * Rows are clustered by groupId; inside each group, rows with recommendedKeep set come first,
     * then higher qualityScore.
     */
    @Query("SELECT * FROM similarity_group_member ORDER BY groupId, recommendedKeep DESC, qualityScore DESC")
    fun observeMembers(): Flow<List<SimilarityGroupMemberEntity>>

    @Query("SELECT DISTINCT groupId FROM similarity_group_member WHERE mediaUri IN (:uris)")
    suspend fun groupIdsContaining(uris: List<String>): List<String>

    /**
     * Not DISTINCT, and also matches mediaUri, so the same id can appear more than once.
     */
    @Query("SELECT groupId FROM similarity_group_member WHERE groupId IN (SELECT groupId FROM similarity_group WHERE centerUri IN (:uris)) OR mediaUri IN (:uris)")
    suspend fun groupIdsCenteredOn(uris: List<String>): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(items: List<SimilarityGroupEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(items: List<SimilarityGroupMemberEntity>)

    @Query("DELETE FROM similarity_group WHERE groupId IN (:groupIds)")
    suspend fun deleteGroups(groupIds: List<String>)

    @Query("DELETE FROM similarity_group_member WHERE groupId IN (:groupIds)")
    suspend fun deleteMembersForGroups(groupIds: List<String>)

    @Query("DELETE FROM similarity_group")
    suspend fun clearGroups()

    @Query("DELETE FROM similarity_group_member")
    suspend fun clearMembers()

    @Query("DELETE FROM similarity_group WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    @Query("DELETE FROM similarity_group_member WHERE groupId = :groupId")
    suspend fun deleteMembers(groupId: String)

    @Query("SELECT COUNT(*) FROM similarity_group")
    suspend fun groupCount(): Int

    @Query("SELECT COUNT(*) FROM similarity_group")
    fun observeGroupCount(): Flow<Int>

    /**
     * Counts each mediaUri once even if it appears in several groups.
     */
    @Query("SELECT COUNT(DISTINCT mediaUri) FROM similarity_group_member")
    fun observeReclaimableCount(): Flow<Int>

    @Query("SELECT * FROM similarity_exclusion ORDER BY leftUri, rightUri")
    suspend fun exclusions(): List<SimilarityExclusionEntity>

    @Query("SELECT * FROM similarity_exclusion ORDER BY leftUri, rightUri")
    fun observeExclusions(): Flow<List<SimilarityExclusionEntity>>

    /**
     * REPLACE on the (leftUri, rightUri) key overwrites an existing exclusion, refreshing its
     * createdAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun exclude(entity: SimilarityExclusionEntity)

    /**
     * Deletes the exclusion in either orientation, so callers need not know which uri was stored
     * as left.
     */
    @Query("DELETE FROM similarity_exclusion WHERE (leftUri = :leftUri AND rightUri = :rightUri) OR (leftUri = :rightUri AND rightUri = :leftUri)")
    suspend fun removeExclusion(leftUri: String, rightUri: String)

    @Query("DELETE FROM similarity_exclusion WHERE leftUri IN (:uris) OR rightUri IN (:uris)")
    suspend fun deleteExclusionsInvolving(uris: List<String>)

    @Query("DELETE FROM similarity_exclusion")
    suspend fun clearExclusions()

    @Query("SELECT * FROM similarity_rejection")
    suspend fun rejections(): List<SimilarityRejectionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRejections(items: List<SimilarityRejectionEntity>)

    /**
     * Matches only this exact orientation, unlike removeExclusion.
     */
    @Query("DELETE FROM similarity_rejection WHERE leftUri = :leftUri AND rightUri = :rightUri")
    suspend fun deleteRejection(leftUri: String, rightUri: String)

    @Query("DELETE FROM similarity_rejection WHERE leftUri IN (:uris) OR rightUri IN (:uris)")
    suspend fun deleteRejectionsInvolving(uris: List<String>)

    @Query("DELETE FROM similarity_rejection")
    suspend fun clearRejections()

    /**
     * The clears and inserts commit as one transaction, so a failed insert leaves the previous
     * groups and members in place.
     */
    @Transaction
    suspend fun replaceGroupsAtomically(
        groups: List<SimilarityGroupEntity>,
        members: List<SimilarityGroupMemberEntity>,
    ) {
        // Members are cleared before groups. Passing two empty lists leaves both tables empty.
        clearMembers()
        clearGroups()
        // Empty lists skip the insert call since there is nothing to write.
        if (groups.isNotEmpty()) insertGroups(groups)
        if (members.isNotEmpty()) insertMembers(members)
    }

    /**
     * The index state is a single row with id 1.
     */
    @Query("SELECT * FROM similarity_index_state WHERE id = 1")
    suspend fun currentState(): SimilarityIndexStateEntity?

    @Query("SELECT * FROM similarity_index_state WHERE id = 1")
    fun observeState(): Flow<SimilarityIndexStateEntity?>

    /**
     * REPLACE writes the whole row, so the entity passed in must carry every field that should be
     * kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateState(entity: SimilarityIndexStateEntity)
}
