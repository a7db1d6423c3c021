/*
 * Holds a snapshot of similarity indexing: a pipeline status with processed and total counts, from
 * which an overall progress fraction and a running flag are derived.
 */
package com.jalnetra.photo.domain

data class SimilarityIndexState(
    val status: Status = Status.IDLE,
    val processed: Int = 0,
    val total: Int = 0,
    val lastCompletedAt: Long = 0L,
    val message: String = "",
) {
    enum class Status {
        IDLE,
        QUEUED,
        ANALYZING,
        CANDIDATES,
        VERIFYING,
        GROUPING,
        COMPLETE,
        FAILED,
    }

    val progress: Float
        get() {
            // A total of zero or less gives 0 instead of dividing by zero, and the ratio is
            // clamped to 0..1.
            val item = if (total <= 0) 0f else (processed.toFloat() / total).coerceIn(0f, 1f)
            // Each stage maps to a fixed slice of the bar, so VERIFYING at 50 of 100 gives 0.55 +
            // 0.40 * 0.5 = 0.75.
            return when (status) {
                Status.ANALYZING -> 0.45f * item
                Status.CANDIDATES -> 0.45f + 0.10f * item
                Status.VERIFYING -> 0.55f + 0.40f * item
                Status.GROUPING -> 0.95f + 0.05f * item
                Status.COMPLETE -> 1f
                else -> 0f
            }
        }

    /**
     * QUEUED does not count as running.
     */
    val isActivelyRunning: Boolean
        get() = status == Status.ANALYZING ||
            status == Status.CANDIDATES ||
            status == Status.VERIFYING ||
            status == Status.GROUPING
}
