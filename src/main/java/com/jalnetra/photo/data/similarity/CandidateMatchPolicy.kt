/*
 * Decides whether two photos should be compared as a burst pair, a same-frame pair or a
 * same-subject pair. It works from their time gap, hash distances, aspect-ratio delta, colour
 * correlation and sharpness. Each kind has a cheap check that ignores colour, and a candidate
 * check that is the cheap check plus a colour-correlation floor. canVerify accepts a pair that
 * passes either the frame or the subject candidate check, with the aspect test turned off. The
 * constants hold the radii, windows, floors and caps.
 */
package com.jalnetra.photo.data.similarity

internal object CandidateMatchPolicy {
    const val BURST_WINDOW_MS = 90_000L
    const val BURST_PHASH_RADIUS = 20
    const val FRAME_PHASH_RADIUS = 10
    const val FRAME_DHASH_DISTANCE = 12
    /**
     * 24 * 60 * 60_000 = 86_400_000 ms, which is one day.
     */
    const val SUBJECT_WINDOW_MS = 24 * 60 * 60_000L
    const val SUBJECT_PHASH_RADIUS = 16
    const val SUBJECT_DHASH_DISTANCE = 22
    const val CANDIDATE_MIN_COLOR = 0.80
    const val SUBJECT_MIN_COLOR = 0.86
    const val MIN_SUBJECT_TEXTURE = 12.0
    const val MAX_ASPECT_DELTA = 0.08

    /**
     * 连拍配对的廉价预筛：只判「该不该两两比对」。
     * gap 在 [0, BURST_WINDOW_MS] 内 + pHash 足够近 + 比例/锐度合理即可。
     */
    fun burstCheapMatch(
        gapMs: Long,
        pHashDistance: Int,
        aspectDelta: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        // The range is inclusive and starts at zero. A gap of 90_000 ms passes, 90_001 fails, and
        // any negative gap fails, so callers must pass a non-negative gap.
        if (gapMs !in 0..BURST_WINDOW_MS) return false
        if (aspectDelta > MAX_ASPECT_DELTA) return false
        // 太模糊 / 空白的画面不进比对。
        if (LowInfoPolicy.eitherBlank(leftSharpness, rightSharpness)) return false
        return pHashDistance <= BURST_PHASH_RADIUS
    }

    /**
     * Runs the same cheap burst check, then requires a colour correlation of at least 0.80. A
     * value of 0.79 fails even with a pHash distance of 0.
     */
    fun isBurstCandidate(
        gapMs: Long,
        pHashDistance: Int,
        colorCorrelation: Double,
        aspectDelta: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        return burstCheapMatch(gapMs, pHashDistance, aspectDelta, leftSharpness, rightSharpness) &&
            colorCorrelation >= CANDIDATE_MIN_COLOR
    }

    fun frameCheapMatch(
        pHashDistance: Int,
        dHashDistance: Int,
        aspectDelta: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        if (aspectDelta > MAX_ASPECT_DELTA) return false
        if (LowInfoPolicy.eitherBlank(leftSharpness, rightSharpness)) return false
        // Both hash limits are inclusive: pHash 10 with dHash 12 passes, while pHash 11 or dHash
        // 13 fails.
        return pHashDistance <= FRAME_PHASH_RADIUS &&
            dHashDistance <= FRAME_DHASH_DISTANCE
    }

    fun isFrameCandidate(
        pHashDistance: Int,
        dHashDistance: Int,
        colorCorrelation: Double,
        aspectDelta: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        return frameCheapMatch(pHashDistance, dHashDistance, aspectDelta, leftSharpness, rightSharpness) &&
            colorCorrelation >= CANDIDATE_MIN_COLOR
    }

    fun subjectCheapMatch(
        left: SubjectSignature?,
        right: SubjectSignature?,
        aspectDelta: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        // A missing subject signature on either side means the pair is never a subject candidate.
        if (left == null || right == null) return false
        // 主体纹理信息不足时不作为主体候选。
        if (!isSubjectInformative(left.texture) || !isSubjectInformative(right.texture)) return false
        if (LowInfoPolicy.eitherBlank(leftSharpness, rightSharpness)) return false
        if (aspectDelta > MAX_ASPECT_DELTA) return false
        // The distances come from the two signatures themselves, so the caller supplies no hash
        // distances here. Both limits are inclusive, at 16 and 22.
        return SimilarityMath.hammingDistance(left.pHash, right.pHash) <= SUBJECT_PHASH_RADIUS &&
            SimilarityMath.hammingDistance(left.dHash, right.dHash) <= SUBJECT_DHASH_DISTANCE
    }

    fun isSubjectCandidate(
        left: SubjectSignature?,
        right: SubjectSignature?,
        colorCorrelation: Double,
        aspectDelta: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        // The subject colour floor of 0.86 is stricter than the 0.80 used for burst and frame
        // candidates.
        return subjectCheapMatch(left, right, aspectDelta, leftSharpness, rightSharpness) &&
            colorCorrelation >= SUBJECT_MIN_COLOR
    }

    fun canVerify(
        pHashDistance: Int,
        dHashDistance: Int,
        left: SubjectSignature?,
        right: SubjectSignature?,
        colorCorrelation: Double,
        leftSharpness: Double = 100.0,
        rightSharpness: Double = 100.0,
    ): Boolean {
        // Passing aspectDelta 0.0 turns off the aspect-ratio test in both branches. The subject
        // branch is tried only when the frame branch fails.
        return isFrameCandidate(
            pHashDistance = pHashDistance,
            dHashDistance = dHashDistance,
            colorCorrelation = colorCorrelation,
            aspectDelta = 0.0,
            leftSharpness = leftSharpness,
            rightSharpness = rightSharpness,
        ) || isSubjectCandidate(
            left = left,
            right = right,
            colorCorrelation = colorCorrelation,
            aspectDelta = 0.0,
            leftSharpness = leftSharpness,
            rightSharpness = rightSharpness,
        )
    }

    fun isSubjectInformative(texture: Double): Boolean = texture >= MIN_SUBJECT_TEXTURE

    const val MAX_BURST_NEIGHBOURS = 6
    const val MAX_SUBJECT_CANDIDATES = 8
    const val MAX_SUBJECT_WINDOW_ITEMS = 3_000
}
