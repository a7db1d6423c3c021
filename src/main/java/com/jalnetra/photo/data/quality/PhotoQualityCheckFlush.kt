/*
 * Writes buffered analysis results to the database in one DAO call and adds the elapsed write time
 * to a shared counter; flushStep just forwards its arguments to flush.
 */
package com.jalnetra.photo.data.quality

import android.os.SystemClock
import com.jalnetra.photo.data.local.MediaAnalysisDao
import kotlin.jvm.internal.Ref

private suspend fun flushStep(buffer: MutableList<PhotoQualityCheck.Checked>, dao: MediaAnalysisDao, writeMs: Ref.LongRef) {
    flush(buffer, dao, writeMs)
}

/** Saves the buffered quality and motion rows in one transaction, then empties the buffer. */
private suspend fun flush(buffer: MutableList<PhotoQualityCheck.Checked>, dao: MediaAnalysisDao, writeMs: Ref.LongRef) {
    // An empty buffer skips the DAO call and leaves writeMs unchanged.
    if (buffer.isEmpty()) return
    val started = SystemClock.elapsedRealtime()
    // Entries without motion data are dropped from the second list, so it can be shorter than the
    // row list.
    dao.saveAnalysisBatch(buffer.map { it.row }, buffer.mapNotNull { it.motion })
    writeMs.element += SystemClock.elapsedRealtime() - started
    // The buffer is cleared only after the save returns, so if saveAnalysisBatch throws, the rows
    // stay buffered.
    buffer.clear()
}
