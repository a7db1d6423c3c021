package com.jalnetra.photo.data.similarity

/**
 * Resume rules for the similarity pipeline, keyed on the previously stored run status.
 * Pure functions without Android dependencies.
 */
object SimilarityResumePolicy {

    /** Run statuses that come after the feature stage. */
    private val PAST_FEATURE_STATUSES = setOf(
        "CANDIDATES",
        "VERIFYING",
        "GROUPING",
    )

    /**
     * Feature-stage start index for the current run attempt. A fresh run (no retry and no
     * resume request) starts from zero.
     */
    fun featureCheckpoint(
        fullRebuild: Boolean,
        runAttemptCount: Int,
        previousStatus: String?,
        previousProcessed: Int,
        photoCount: Int,
        resumeRequested: Boolean = false,
    ): Int {
        // A first attempt without a resume request always starts at 0, even on a full rebuild.
        if (runAttemptCount <= 0 && !resumeRequested) return 0
        if (fullRebuild) {
            // For a full rebuild whose feature stage already finished, returning photoCount skips
            // the feature stage entirely.
            val start = when (previousStatus) {
                // The feature stage already finished in a prior attempt.
                "CANDIDATES", "VERIFYING", "GROUPING" -> photoCount
                // Resume at the persisted processed index.
                "ANALYZING" -> previousProcessed
                else -> 0
            }
            // Stored progress may not fit the current photo count, e.g. 120 processed with 100
            // photos resumes at 100.
            return start.coerceIn(0, photoCount)
        }
        // Incremental runs resume only from an interrupted feature stage.
        return if (previousStatus == "ANALYZING") previousProcessed.coerceIn(0, photoCount) else 0
    }

    /**
     * Whether candidates from a prior attempt are kept when resuming in the verification or
     * grouping stage.
     */
    fun preserveCandidateStage(
        runAttemptCount: Int,
        previousStatus: String?,
        resumeRequested: Boolean = false,
    ): Boolean =
        isResuming(runAttemptCount, resumeRequested) &&
            previousStatus in setOf("VERIFYING", "GROUPING")

    /**
     * Whether per-batch feature progress should be suppressed because a resumed run already
     * finished its feature stage.
     */
    fun silenceFeatureProgress(
        runAttemptCount: Int,
        previousStatus: String?,
        resumeRequested: Boolean = false,
    ): Boolean =
        isResuming(runAttemptCount, resumeRequested) &&
            previousStatus in PAST_FEATURE_STATUSES

    /**
     * Floor for the candidate phase's progress display when resuming an interrupted
     * candidate stage.
     */
    fun candidateProgressFloor(
        runAttemptCount: Int,
        previousStatus: String?,
        previousProcessed: Int,
        resumeRequested: Boolean = false,
    ): Int =
        if (isResuming(runAttemptCount, resumeRequested) &&
            previousStatus == "CANDIDATES"
        ) previousProcessed.coerceAtLeast(0) else 0

    /**
     * The feature stage can be skipped on resume once it has finished and the stored feature
     * fingerprint matches the current one.
     */
    fun canSkipFeatureStage(
        fullRebuild: Boolean,
        runAttemptCount: Int,
        resumeRequested: Boolean,
        previousStatus: String?,
        storedFeatureFingerprint: String?,
        fingerprint: String,
    ): Boolean =
        !fullRebuild &&
            isResuming(runAttemptCount, resumeRequested) &&
            previousStatus in PAST_FEATURE_STATUSES &&
            storedFeatureFingerprint == fingerprint

    /** Verification progress including candidates already verified before the resume. */
    fun verifiedProcessed(
        totalCandidates: Int,
        pendingCandidates: Int,
        processedPending: Int,
    ): Int = (totalCandidates - pendingCandidates + processedPending).coerceIn(0, totalCandidates)

    /**
     * The candidate stage can be skipped once it finished for the same feature fingerprint and
     * its checkpoint covers every feature.
     */
    fun canSkipCandidateStage(
        fullRebuild: Boolean,
        runAttemptCount: Int,
        resumeRequested: Boolean,
        previousStatus: String?,
        storedFeatureFingerprint: String?,
        fingerprint: String,
        checkpointProcessed: Int,
        featureCount: Int,
    ): Boolean =
        !fullRebuild && isResuming(runAttemptCount, resumeRequested) &&
            previousStatus in setOf("VERIFYING", "GROUPING") &&
            storedFeatureFingerprint == fingerprint && featureCount > 0 &&
            checkpointProcessed >= featureCount

    /**
     * Start index for the candidate stage; the checkpoint is reused only when no full rebuild is
     * requested and its fingerprint matches.
     */
    fun candidateResumeFrom(
        fullRebuild: Boolean,
        fingerprint: String,
        checkpointFingerprint: String?,
        checkpointProcessed: Int,
        featureCount: Int,
    ): Int =
        if (!fullRebuild && checkpointFingerprint == fingerprint) {
            // For example, a checkpoint of 500 with 400 features resumes at 400.
            checkpointProcessed.coerceIn(0, featureCount)
        } else 0

    /**
     * Both a scheduler retry and an explicit resume request count as resuming.
     */
    private fun isResuming(runAttemptCount: Int, resumeRequested: Boolean): Boolean =
        runAttemptCount > 0 || resumeRequested
}
