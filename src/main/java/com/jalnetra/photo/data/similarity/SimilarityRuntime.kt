package com.jalnetra.photo.data.similarity

/**
 * Bounds decoder fan-out by processor count and heap size instead of scaling linearly with
 * CPU cores.
 */
internal object SimilarityRuntime {
    /**
     * Returns 1..8, the smaller of the CPU bound and the heap cap, then reduced on later attempts.
     */
    fun featureConcurrency(
        processors: Int = Runtime.getRuntime().availableProcessors(),
        maxMemoryMb: Long = Runtime.getRuntime().maxMemory() / (1024 * 1024),
        attempt: Int = 1,
    ): Int {
        // At least 3 workers even on one or two cores.
        val cpuBound = processors.coerceIn(3, 8)
        // For example, 8 processors with a 300 MB heap give 5 workers; exactly 256 MB gives 4.
        val memoryCap = when {
            maxMemoryMb < 256 -> 3
            maxMemoryMb <= 256 -> 4
            maxMemoryMb < 384 -> 5
            else -> 8
        }
        val baseLimit = minOf(cpuBound, memoryCap)
        // Later attempts shrink the pool: attempt 2 caps it at two workers, attempt 3+ runs serially.
        return when {
            attempt >= 3 -> 1
            attempt >= 2 -> minOf(baseLimit, 2)
            else -> baseLimit
        }
    }

    /**
     * Verification workers: half the processor count within 2..4, capped by heap size;
     * from attempt 2 on verification runs serially.
     */
    fun verifyConcurrency(
        processors: Int = Runtime.getRuntime().availableProcessors(),
        maxMemoryMb: Long = Runtime.getRuntime().maxMemory() / (1024 * 1024),
        attempt: Int = 1,
    ): Int {
        // For example, 8 processors give 4 and 2 processors give 2.
        val cpuBound = (processors / 2).coerceIn(2, 4)
        val memoryCap = when {
            maxMemoryMb < 256 -> 1
            maxMemoryMb <= 256 -> 3
            maxMemoryMb < 384 -> 3
            else -> 4
        }
        val base = minOf(cpuBound, memoryCap)
        // Any attempt from 2 on uses a single worker regardless of hardware.
        return if (attempt >= 2) 1 else base
    }

    /**
     * Maps the stored OOM streak to the concurrency attempt: no OOM gives 1, one OOM gives 2,
     * more give 3.
     */
    fun concurrencyAttempt(resumeRequested: Boolean, oomStreak: Int): Int = when {
        // A negative streak is treated the same as no OOM.
        oomStreak <= 0 -> 1
        oomStreak == 1 -> 2
        else -> 3
    }
}
