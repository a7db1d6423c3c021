/*
 * Joins media items with similarity group rows and their member rows. It returns one copy of a
 * media item per member row, with the group id, the group's confidence as a Float, and the keep
 * recommendation and reason filled in.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityGroupEntity
import com.jalnetra.photo.data.local.SimilarityGroupMemberEntity
import com.jalnetra.photo.domain.MediaItem

fun combineSimilarPhotos(
    items: List<MediaItem>,
    groups: List<SimilarityGroupEntity>,
    members: List<SimilarityGroupMemberEntity>,
): List<MediaItem> {
    // If two items share a uri string, the later item in the list is the one used.
    val mediaByUri = items.associateBy { it.uri.toString() }
    val groupsById = groups.associateBy { it.groupId }
    // Output follows the order of members. A uri in several member rows yields several items.
    // Items with no member row, and members whose media or group is missing, are dropped.
    return members.mapNotNull { member ->
        val media = mediaByUri[member.mediaUri] ?: return@mapNotNull null
        val group = groupsById[member.groupId] ?: return@mapNotNull null
        media.copy(
            similarityGroupId = member.groupId,
            similarityConfidence = group.confidence.toFloat(),
            recommendedKeep = member.recommendedKeep,
            recommendationReason = member.recommendationReason,
        )
    }
}
