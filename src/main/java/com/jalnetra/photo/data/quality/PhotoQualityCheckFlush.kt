package com.jalnetra.photo.data.quality

import com.jalnetra.photo.data.local.MediaAnalysisDao
import kotlin.jvm.internal.Ref

/**
 * writeMs is a mutable reference, so the caller and flush share one counter.
 */
private suspend fun flushStep(buffer: MutableList<PhotoQualityCheck.Checked>, dao: MediaAnalysisDao, writeMs: Ref.LongRef) {
    flush(buffer, dao, writeMs)
}
