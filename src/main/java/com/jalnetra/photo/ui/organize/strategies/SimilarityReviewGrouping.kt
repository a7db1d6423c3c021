/*
 * Turns media items that carry a similarity group id into review groups and precomputes the sorted
 * views used by the review list. buildReviewBaseGroups groups items by id and keys each group by a
 * digest of its members. buildReviewListSnapshot drops lone photos that have no pending deletions
 * and restores groups known only from drafts. It then sorts the groups by estimated savings, by
 * visible count and by newest time, breaking ties by key. filterReviewGroups picks one of those
 * orders and applies the confidence, reviewed and category filters, while similarityFilterLevels
 * derives the percentage thresholds offered for filtering by confidence.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem
import kotlin.math.ceil

/**
 * Arguments are positional, so their order must stay in step with ReviewDraftIndex's parameters:
 * members, confirmed flag, whether any deletion is pending, then excluded URIs.
 */
internal fun reviewDraftIndex(draft: SimilarityReviewDraft): ReviewDraftIndex {
    return ReviewDraftIndex(
        draft.memberUris,
        draft.confirmed,
        draft.deleteUris.isNotEmpty(),
        draft.excludedUris,
    )
}

/** 优先取标记为推荐保留的照片，否则取像素最多的一张。 */
fun recommendedPhoto(group: List<MediaItem>): MediaItem =
    group.firstOrNull { it.recommendedKeep } ?: group.maxBy { it.width.toLong() * it.height }

/**
 * A dateTaken of zero or below counts as missing, so dateTaken 0 with added 1700 yields 1700.
 */
fun photoTime(item: MediaItem): Long = item.dateTaken.takeIf { it > 0L } ?: item.added

/**
 * A group with no draft shows every photo; otherwise URIs in its draft's excluded set are hidden.
 */
fun visiblePhotos(group: ReviewGroup, drafts: Map<String, SimilarityReviewDraft>): List<MediaItem> =
    group.photos.filter { it.uri.toString() !in (drafts[group.key]?.excludedUris ?: emptySet()) }

fun buildReviewBaseGroups(items: List<MediaItem>, removedFiles: Set<String>): List<ReviewGroup> {
    // Items without a group id and removed files are dropped before grouping, so the key reflects
    // only surviving members and changes when any member is removed.
    return items.filter { it.similarityGroupId != null && it.uri.toString() !in removedFiles }
        .groupBy { it.similarityGroupId }
        .values
        .map { group ->
            val recommended = recommendedPhoto(group)
            ReviewGroup(
                key = similarityReviewKey(group),
                photos = group.sortedByDescending { it.uri == recommended.uri },
            )
        }
        .toList()
}

fun buildReviewListSnapshot(
    items: List<MediaItem>,
    allMedia: List<MediaItem>,
    removedFiles: Set<String>,
    drafts: Map<String, SimilarityReviewDraft>,
    indexSettled: Boolean,
    baseGroups: List<ReviewGroup> = buildReviewBaseGroups(items = items, removedFiles = removedFiles),
): ReviewListSnapshot {
    val base = baseGroups.filter { group ->
        // 多成员正常展示；单成员仅在草稿中有待删除项时保留。
        if (group.photos.size > 1) true
        else drafts[group.key]?.deleteUris?.isNotEmpty() == true
    }
    val baseUriSet = base.flatMapTo(HashSet(base.sumOf { it.photos.size })) { group -> group.photos.map { it.uri.toString() } }
    // Lazy, so allMedia is indexed only when some draft actually reaches the photo lookup.
    val mediaByUri by lazy { allMedia.associateBy { it.uri.toString() } }
    // Recovers drafts whose members no longer appear in any base group, so work in progress is not
    // lost when grouping changes.
    val recoveredExact = drafts.mapNotNull { (groupKey, draft) ->
        if (draft.memberUris.isEmpty() || draft.memberUris.any { it in baseUriSet }) return@mapNotNull null
        // Once the index has settled, only confirmed drafts with pending deletions are recovered;
        // before that any draft with members qualifies.
        if (indexSettled && (!draft.confirmed || draft.deleteUris.isEmpty())) return@mapNotNull null
        val photos = draft.memberUris.mapNotNull { mediaByUri[it] }.filter { it.uri.toString() !in removedFiles }
        // The key recomputed from current files must equal the draft's key, so a member that
        // changed size or modification time, or has gone, blocks recovery.
        if (photos.isEmpty() || similarityReviewKey(photos) != groupKey) return@mapNotNull null
        if (photos.size == 1 && draft.deleteUris.isEmpty()) return@mapNotNull null
        ReviewGroup(key = groupKey, photos = photos)
    }
    val resolved = base + recoveredExact
    val visibleByKey = resolved.associate { group ->
        group.key to visiblePhotos(group, drafts)
    }
    val savesByKey = resolved.associate { group ->
        val visible = visibleByKey[group.key].orEmpty()
        // Savings are the total size of the visible photos minus the size of the one with most
        // pixels, e.g. 4000x3000 at 3 MB plus 2000x1500 at 5 MB saves 8 − 3 = 5 MB.
        group.key to (visible.sumOf { it.size } - (visible.maxByOrNull { it.width.toLong() * it.height }?.size ?: 0L))
    }
    val bySave = resolved.sortedWith(compareByDescending<ReviewGroup> { savesByKey[it.key] }.thenBy { it.key })
    val byCount = resolved.sortedWith(compareByDescending<ReviewGroup> { visibleByKey[it.key]?.size }.thenBy { it.key })
    // Uses all photos, not only the visible ones; groups here are never empty, because groupBy and
    // the recovery check both guarantee members.
    val newestByKey = resolved.associate { group -> group.key to group.photos.maxOf { photoTime(it) } }
    val byDate = resolved.sortedWith(compareByDescending<ReviewGroup> { newestByKey[it.key] }.thenBy { it.key })
    // The base key set and URI set cover base groups only, not recovered ones.
    return ReviewListSnapshot(resolved, bySave, byCount, byDate, base.map { it.key }.toSet(), baseUriSet)
}

fun filterReviewGroups(
    snapshot: ReviewListSnapshot,
    sort: Int,
    hideReviewed: Boolean,
    category: Int,
    drafts: Map<String, SimilarityReviewDraft>,
    duplicates: Map<String, Boolean>,
    minimumConfidence: Float = 0f,
): List<ReviewGroup> {
    // 1 selects count order, 2 selects date order, and any other value selects savings order.
    val source = when (sort) {
        1 -> snapshot.byCount
        2 -> snapshot.byDate
        else -> snapshot.bySave
    }
    // The confidence test is skipped when the minimum is zero or below, or for duplicate groups;
    // NaN or infinite confidence otherwise fails. A category other than 0, 1 or 2 matches nothing.
    return source.filter { group ->
        val isDuplicate = duplicates[group.key] == true
        (minimumConfidence <= 0f || isDuplicate || (!group.confidence.isNaN() && !group.confidence.isInfinite() && group.confidence >= minimumConfidence)) &&
            // “已处理”指草稿已确认的分组。
            (!hideReviewed || drafts[group.key]?.confirmed != true) &&
            (category == 0 || (category == 1 && isDuplicate) || (category == 2 && !isDuplicate))
    }
}

fun similarityFilterLevels(groups: List<ReviewGroup>, duplicates: Map<String, Boolean>): List<Int> {
    // Duplicate groups and confidences outside 0..1 are left out, and percentages are truncated,
    // so 0.879 becomes 87.
    val percentages = groups.filter { duplicates[it.key] != true && !it.confidence.isNaN() && !it.confidence.isInfinite() && it.confidence in 0f..1f }
        .map { (it.confidence * 100).toInt() }
        .sorted()
    if (percentages.isEmpty()) return listOf(0, 0, 0)
    // 中档取中位数，高档取 85% 分位。
    val middle = percentages[percentages.lastIndex / 2]
    // With ten values the index is ceil(9 × 0.85) = 8; with four it is ceil(2.55) = 3, the
    // highest.
    val strict = percentages[ceil(percentages.lastIndex * 0.85).toInt()]
    return listOf(0, middle, strict)
}
