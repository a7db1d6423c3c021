/*
 * Passes all six arguments unchanged, in the same order, to buildReviewListSnapshot and returns
 * the snapshot it builds.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

internal fun nextReviewListSnapshot(
    items: List<MediaItem>,
    allMedia: List<MediaItem>,
    removedSet: Set<String>,
    draftMap: Map<String, SimilarityReviewDraft>,
    indexSettled: Boolean,
    baseGroups: List<ReviewGroup>
): ReviewListSnapshot = buildReviewListSnapshot(items, allMedia, removedSet, draftMap, indexSettled, baseGroups)
