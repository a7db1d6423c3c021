package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityCandidateDao
import com.jalnetra.photo.data.local.SimilarityCandidateEntity

internal suspend fun fetchPage(
    queue: SimilarityCandidateDao,
    cursorLeft: String?,
    cursorRight: String?,
): List<SimilarityCandidateEntity> {
    // Page size is fixed at 32; null cursors go to the DAO unchanged.
    return queue.page(cursorLeft, cursorRight, 32)
}
