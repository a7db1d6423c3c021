/*
 * Prepares the input for planSmartSelection. Groups keyed in the draft snapshot, or filtered
 * groups with a photo in legacyDeleteUris, count as reviewed. Their photos, favorites and
 * legacyDeleteUris become protected URIs. Only filtered groups of two or more photos are offered,
 * each naming its recommended photo as the keeper.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableIntState

internal fun buildSmartSelectionPlan(
    draftSnapshot: Map<String, SimilarityReviewDraft>,
    filtered: List<ReviewGroup>,
    legacyDeleteUris: Set<String>,
    groups: List<ReviewGroup>,
    smartLimit: MutableIntState,
): SmartSelectionPlan {
    val protectedSimilarKeys = draftSnapshot.keys
    val keptGroupKeys = protectedSimilarKeys + filtered
        .filter { group -> group.photos.any { item -> item.uri.toString() in legacyDeleteUris } }
        .map { group -> group.key }
        .toSet()
    // Protected URIs draw on all groups, not only filtered ones, so favorites outside the current
    // filter are still protected.
    val alreadyDeleteUris = legacyDeleteUris +
        groups.flatMap { group ->
            group.photos
                .filter { item -> item.isFavorite || group.key in keptGroupKeys }
                .map { item -> item.uri.toString() }
        }.toSet()
    return planSmartSelection(
        groups = filtered
            .filter { group -> group.photos.size >= 2 }
            .map { group ->
                SmartGroup(
                    key = group.key,
                    photos = group.photos.map { item -> SmartPhoto(item.uri.toString(), item.size) },
                    keepUri = recommendedPhoto(group.photos).uri.toString(),
                )
            },
        limit = smartLimit.intValue,
        reviewedKeys = keptGroupKeys,
        protectedUris = alreadyDeleteUris,
    )
}
