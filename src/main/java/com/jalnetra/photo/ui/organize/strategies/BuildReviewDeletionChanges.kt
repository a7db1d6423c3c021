/*
 * Builds the review update that follows deleting media by passing reviewDeletionUpdate a callback
 * that turns each draft's deleted URIs into a similarity review key.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

internal fun buildReviewDeletionChanges(
    deleted: List<String>,
    draftMap: Map<String, SimilarityReviewDraft>,
    allMedia: List<MediaItem>,
): ReviewDeletionUpdate {
    val deletedSet = deleted.toHashSet()
    // Keeps every member URI of any draft holding a deleted URI, so only those drafts' media are
    // indexed below.
    val affectedUris = draftMap.values
        .asSequence()
        .filter { draft -> draft.memberUris.any { uri -> uri in deletedSet } }
        .flatMap { draft -> draft.memberUris.asSequence() }
        .toHashSet()
    val mediaByUri = allMedia
        .asSequence()
        .filter { item -> item.uri.toString() in affectedUris }
        .associateBy { item -> item.uri.toString() }

    // Deleted URIs with no matching MediaItem are dropped by mapNotNull before the key is built.
    return reviewDeletionUpdate(draftMap, deletedSet) { draftDeletedUris ->
        similarityReviewKey(draftDeletedUris.mapNotNull { uri -> mediaByUri[uri] })
    }
}
