/*
 * Splits the drafts touched by a deletion into keys to remove and re-keyed drafts to save.
 */
@file:JvmName("ReviewDeletionUpdateKt")

package com.jalnetra.photo.ui.organize.strategies

/** Removes deleted members from affected review drafts and re-keys the drafts that still have members. */
fun reviewDeletionUpdate(
    drafts: Map<String, SimilarityReviewDraft>,
    deleted: Set<String>,
    keyForMembers: (Set<String>) -> String,
): ReviewDeletionUpdate {
    val saved = linkedMapOf<String, SimilarityReviewDraft>()
    val removed = mutableSetOf<String>()
    drafts.forEach { (key, draft) ->
        if (draft.memberUris.any { it in deleted }) {
            removed += key
            // Drafts left with no members are only removed; the others are saved under
            // keyForMembers of their remaining members, and a later draft overwrites an earlier
            // one with the same new key.
            draft.afterDeletion(deleted).takeIf { it.memberUris.isNotEmpty() }?.let { remaining ->
                saved[keyForMembers(remaining.memberUris)] = remaining
            }
        }
    }
    return ReviewDeletionUpdate(saved, removed)
}
