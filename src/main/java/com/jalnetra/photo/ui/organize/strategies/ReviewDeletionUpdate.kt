/*
 * Carries the re-keyed drafts to save and the old draft keys to remove.
 */
package com.jalnetra.photo.ui.organize.strategies

data class ReviewDeletionUpdate(
    val saved: Map<String, SimilarityReviewDraft>,
    val removed: Set<String>,
)
