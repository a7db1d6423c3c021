package com.jalnetra.photo.ui.organize.strategies

/** 已确认草稿中待删除且未被排除的 URI。 */
internal fun similarityCleanupUris(drafts: Collection<SimilarityReviewDraft>): Set<String> =
    drafts.filter { it.confirmed }.flatMap { it.deleteUris - it.excludedUris }.toSet()
