package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityCandidateDao
import com.jalnetra.photo.data.local.SimilarityCandidateEntity

internal suspend fun fetchPage(
    queue: SimilarityCandidateDao,
    cursorLeft: String?,
    cursorRight: String?,
): List<SimilarityCandidateEntity> {
    // Page size is fixed at 32; a null cursor starts before the first row.
    return queue.page(cursorLeft.orEmpty(), cursorRight.orEmpty(), 32)
}
