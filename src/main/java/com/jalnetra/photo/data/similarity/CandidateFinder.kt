/*
 * Finds pairs of photos that are likely duplicates from precomputed feature rows, putting every
 * match into one set of URI pairs ordered so each pair sorts the same way. Pairs come from four
 * sources: identical sha256 values, nearby shots in a short time window (burst), nearby perceptual
 * hashes from a growing HammingIndex (frame), and matching subject signatures within a day
 * (subject). Rows are visited in list order, and each row is compared only with rows already seen
 * before it joins the windows and index. Callers can resume at a row index and get periodic
 * checkpoints. With a stream sink, pairs are flushed in batches and the buffer is cleared instead
 * of returning one list.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureRow
import com.jalnetra.photo.data.similarity.SimilarityMath.colorCorrelation
import com.jalnetra.photo.data.similarity.SimilarityMath.hammingDistance
import com.jalnetra.photo.data.similarity.SimilarityMath.parseHistogram
import com.jalnetra.photo.domain.CandidatePair
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.max

object CandidateFinder {

    /**
     * Above this photo count, parsed histograms go into an access-ordered map holding at most this
     * many entries; at or below it, every histogram stays cached.
     */
    private const val HISTOGRAM_RESIDENT_CAP = 32_000
    private const val CANDIDATE_PROGRESS_BATCH = 100
    /**
     * Read only by shouldPersistCheckpoint.
     */
    const val CANDIDATE_CHECKPOINT_MIN_PHOTOS = 3_000
    /** 每处理满此数量的照片触发一次 checkpoint 回调。 */
    const val CANDIDATE_CHECKPOINT_BATCH: Int = CANDIDATE_PROGRESS_BATCH * 10

    /**
     * Caps frame matches kept per photo after sorting, and is also passed to the index query as
     * exactMatchLimit.
     */
    private const val MAX_CANDIDATES_PER_PHOTO = 6

    /**
     * Starts at row 0 with a fresh pair set, no checkpoint callback and no streaming, so the full
     * pair list is returned.
     */
    suspend fun find(
        features: List<SimilarityFeatureRow>,
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> },
    ): List<CandidatePair> = find(features, 0, mutableSetOf(), onProgress)

    /**
     * existingPairs becomes the working buffer itself and is mutated in place, so pairs restored
     * from a checkpoint are kept and new duplicates of them collapse in the set.
     */
    suspend fun find(
        features: List<SimilarityFeatureRow>,
        resumeFrom: Int = 0,
        existingPairs: MutableSet<Pair<String, String>> = mutableSetOf(),
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> },
        onCheckpoint: suspend (Int, Set<Pair<String, String>>) -> Unit = { _, _ -> },
        streamBatches: (suspend (Int, List<Pair<String, String>>) -> Unit)? = null,
    ): List<CandidatePair> {
        // Out-of-range resume points are clamped: a negative value starts at 0, and a value past
        // the end skips emitting for every row.
        val startAt = resumeFrom.coerceIn(0, features.size)
        val streaming = streamBatches != null
        // Histograms and subject signatures are keyed by mediaUri and parsed at most once while
        // cached, because the same row is compared against many others.
        val histogramCache = histogramCache(features.size)
        val subjectCache = HashMap<String, SubjectSignature?>(features.size)
        val buckets = existingPairs
        val bucketMap = LinkedHashMap<String, MutableList<SimilarityFeatureRow>>()
        // Rows whose sha256 CenterHashCodec reports as packed are left out of exact grouping;
        // decodeSubject passes that same field to CenterHashCodec.decode.
        features.forEach { row ->
            if (row.sha256.isNotEmpty() && !CenterHashCodec.isPacked(row.sha256)) {
                bucketMap.getOrPut(row.sha256) { mutableListOf() }.add(row)
            }
        }
        // Without streaming, exact pairs are added on every call, including resumes. With
        // streaming they are emitted only on a fresh run, on the assumption that a resumed run
        // already sent them.
        if (streamBatches == null) {
            bucketMap.values.filter { it.size > 1 }.forEach { bucket ->
                addAllPairs(bucket, buckets)
            }
        } else if (startAt == 0) {
            // Buckets of size one yield no pairs, because the outer range 0 until 0 is empty.
            bucketMap.forEach { (_, bucket) ->
                for (i in 0 until bucket.lastIndex) {
                    for (j in i + 1 until bucket.size) {
                        val pair = ordered(bucket[i].mediaUri, bucket[j].mediaUri)
                        buckets.add(pair)
                        // Exact-match batches are reported with processed count 0, since no row
                        // has been analyzed yet.
                        if (buckets.size >= 512) flushBatch(streamBatches, buckets, 0)
                    }
                }
            }
            flushBatch(streamBatches, buckets, 0)
        }

        val hashIndex = HammingIndex<SimilarityFeatureRow> { it.pHash }
        val timelineWindow = ArrayDeque<SimilarityFeatureRow>()
        val subjectTimelineWindow = ArrayDeque<SubjectEntry>()

        if (startAt > 0) {
            onProgress(startAt, features.size)
        }
        for (index in features.indices) {
            val candidate = features[index]
            val analyzed = index + 1
            // 续扫时，已处理过的照片只重建窗口与索引，不再产出候选
            val skipEmit = index < startAt
            // Height is floored at 1, so a zero-height row gets aspect equal to its width, and
            // 4000x3000 gives about 1.333.
            val aspect = candidate.width.toDouble() / max(1, candidate.height)
            val subjectSignature = decodeSubject(subjectCache, candidate)
            // Drops rows taken more than 90 seconds before the current one. For example, at
            // dateTaken 200000 a row at 100000 (100000 ms apart) is removed, while one at 120000
            // stays.
            while (timelineWindow.isNotEmpty() && candidate.dateTaken - timelineWindow.first().dateTaken > 90_000L) {
                timelineWindow.removeFirst()
            }
            if (!skipEmit) {
                timelineWindow.forEach { other ->
                    val aspectDistance = abs(aspect - other.width.toDouble() / max(1, other.height))
                    val distance = hammingDistance(candidate.pHash, other.pHash)
                    val dateTaken = candidate.dateTaken - other.dateTaken
                    // The cheap check runs first, and && short-circuits, so histograms are parsed
                    // only for pairs that pass it.
                    if (CandidateMatchPolicy.burstCheapMatch(dateTaken, distance, aspectDistance, candidate.sharpness, other.sharpness) &&
                        CandidateMatchPolicy.isBurstCandidate(
                            gapMs = dateTaken,
                            pHashDistance = distance,
                            colorCorrelation = colorCorrelation(
                                histogram(histogramCache, candidate),
                                histogram(histogramCache, other),
                            ),
                            aspectDelta = aspectDistance,
                            leftSharpness = candidate.sharpness,
                            rightSharpness = other.sharpness,
                        )
                    ) {
                        buckets.add(ordered(candidate.mediaUri, other.mediaUri))
                    }
                }
            }
            timelineWindow.addLast(candidate)
            // Besides the 90-second limit, the burst window keeps at most the 6 most recent rows,
            // so each photo is compared with at most 6 earlier ones.
            while (timelineWindow.size > 6) {
                timelineWindow.removeFirst()
            }

            if (!skipEmit) {
                // The query runs before the current row is added to the index at the end of the
                // loop, so a photo never matches itself.
                val frameMatches = hashIndex.query(candidate.pHash, radius = 10, exactMatchLimit = MAX_CANDIDATES_PER_PHOTO)
                    .asSequence()
                    .filter { other ->
                        val aspectDistance = abs(aspect - other.width.toDouble() / max(1, other.height))
                        val pHashDistance = hammingDistance(candidate.pHash, other.pHash)
                        val dHashDistance = hammingDistance(candidate.dHash, other.dHash)
                        CandidateMatchPolicy.frameCheapMatch(pHashDistance, dHashDistance, aspectDistance, candidate.sharpness, other.sharpness) &&
                            CandidateMatchPolicy.isFrameCandidate(
                                pHashDistance = pHashDistance,
                                dHashDistance = dHashDistance,
                                colorCorrelation = colorCorrelation(
                                    histogram(histogramCache, candidate),
                                    histogram(histogramCache, other),
                                ),
                                aspectDelta = aspectDistance,
                                leftSharpness = candidate.sharpness,
                                rightSharpness = other.sharpness,
                            )
                    }
                    .sortedWith(compareBy<SimilarityFeatureRow> { hammingDistance(candidate.pHash, it.pHash) }.thenBy { it.mediaUri })
                    .take(MAX_CANDIDATES_PER_PHOTO)
                    .toList()
                frameMatches.forEach { duplicate ->
                    buckets.add(ordered(candidate.mediaUri, duplicate.mediaUri))
                }
            }

            // The subject window keeps rows from the last 24 hours (86400000 ms) and holds at most
            // 3000 entries before the current one is appended.
            while (
                subjectTimelineWindow.isNotEmpty() &&
                (
                    candidate.dateTaken - subjectTimelineWindow.first().row.dateTaken > 86_400_000L ||
                        subjectTimelineWindow.size > 3_000
                    )
            ) {
                subjectTimelineWindow.removeFirst()
            }
            // Only rows with a decodable, informative subject are compared or added to the subject
            // window. Others still enter the burst window and the hash index.
            if (subjectSignature != null && CandidateMatchPolicy.isSubjectInformative(subjectSignature.texture)) {
                if (!skipEmit) {
                    val subjectMatches = subjectWindowHits(subjectTimelineWindow, subjectSignature.pHash)
                        .asSequence()
                        .filter { duplicate ->
                            val aspectDistance = abs(aspect - duplicate.width.toDouble() / max(1, duplicate.height))
                            CandidateMatchPolicy.subjectCheapMatch(
                                left = subjectSignature,
                                right = decodeSubject(subjectCache, duplicate),
                                aspectDelta = aspectDistance,
                                leftSharpness = candidate.sharpness,
                                rightSharpness = duplicate.sharpness,
                            ) && CandidateMatchPolicy.isSubjectCandidate(
                                left = subjectSignature,
                                right = decodeSubject(subjectCache, duplicate),
                                colorCorrelation = colorCorrelation(
                                    histogram(histogramCache, candidate),
                                    histogram(histogramCache, duplicate),
                                ),
                                aspectDelta = aspectDistance,
                                leftSharpness = candidate.sharpness,
                                rightSharpness = duplicate.sharpness,
                            )
                        }
                        .sortedWith(
                            compareBy<SimilarityFeatureRow> { duplicate ->
                                val duplicateSubject = decodeSubject(subjectCache, duplicate)
                                // A row without a subject signature is sorted as if its subject
                                // hash were 0.
                                hammingDistance(subjectSignature.pHash, duplicateSubject?.pHash ?: 0L)
                            }.thenBy { it.mediaUri }
                        )
                        .take(8)
                        .toList()
                    subjectMatches.forEach { duplicate ->
                        buckets.add(ordered(candidate.mediaUri, duplicate.mediaUri))
                    }
                }
                // Skipped rows on resume still enter the windows and index, so rows after the
                // resume point see the same history as an uninterrupted run.
                subjectTimelineWindow.addLast(SubjectEntry(candidate, subjectSignature.pHash))
            }
            hashIndex.add(candidate)

            if (!skipEmit) {
                val isLast = index == features.lastIndex
                // In streaming mode, the buffer is flushed when it reaches 512 pairs, every 1000
                // analyzed rows, and after the last row.
                val flushNow = streaming && (buckets.size >= 512 || analyzed % CANDIDATE_CHECKPOINT_BATCH == 0 || isLast)
                if (flushNow) {
                    flushBatch(streamBatches, buckets, analyzed)
                }
                val shouldCheckpoint = analyzed % CANDIDATE_CHECKPOINT_BATCH == 0 || isLast
                val shouldEmitProgress =
                    analyzed % CANDIDATE_PROGRESS_BATCH == 0 || isLast
                // The callback receives the buffer as it stands after any flush above.
                if (shouldCheckpoint) {
                    onCheckpoint(analyzed, buckets)
                }
                if (shouldEmitProgress) {
                    onProgress(analyzed, features.size)
                }
            }
        }
        // In streaming mode every pair has already gone to the sink, so nothing is returned.
        if (streaming) return emptyList()
        return buckets.map { CandidatePair(it.first, it.second) }
    }

    /** 把已收集的候选对交给流式回调，并清空缓冲；无回调时保持原样。 */
    private suspend fun flushBatch(
        sink: (suspend (Int, List<Pair<String, String>>) -> Unit)?,
        pairs: MutableSet<Pair<String, String>>,
        processed: Int,
    ) {
        // The sink gets a copy of the pairs before the buffer is cleared. With no sink, pairs
        // accumulate until find returns them.
        if (sink != null) {
            sink(processed, pairs.toList())
            pairs.clear()
        }
    }

    private fun addAllPairs(bucket: List<SimilarityFeatureRow>, target: MutableSet<Pair<String, String>>) {
        for (left in 0 until bucket.lastIndex) {
            for (right in left + 1 until bucket.size) {
                target.add(ordered(bucket[left].mediaUri, bucket[right].mediaUri))
            }
        }
    }

    /**
     * Orders the two URIs lexicographically so both directions land on the same set entry; for
     * example ordered("b", "a") gives ("a", "b").
     */
    private fun ordered(a: String, b: String): Pair<String, String> =
        if (a <= b) a to b else b to a

    private fun histogram(cache: MutableMap<String, DoubleArray>, row: SimilarityFeatureRow): DoubleArray =
        cache.getOrPut(row.mediaUri) { parseHistogram(row.colorHistogram) }

    private fun decodeSubject(
        cache: MutableMap<String, SubjectSignature?>,
        row: SimilarityFeatureRow,
    ): SubjectSignature? = cache.getOrPut(row.mediaUri) { CenterHashCodec.decode(row.sha256) }

    private class SubjectEntry(
        val row: SimilarityFeatureRow,
        val subjectPHash: Long,
    )

    /**
     * Collects window rows whose subject hash is within 16 bits of the current one. Once 8 exact
     * matches (distance 0) are seen, it returns only the first 8 exact matches from the start of
     * the window. For example, a window with 3 rows at distance 5 and 8 at distance 0 returns just
     * those 8.
     */
    private fun subjectWindowHits(
        window: ArrayDeque<SubjectEntry>,
        currentPHash: Long,
    ): List<SimilarityFeatureRow> {
        if (window.isEmpty()) return emptyList()
        var coarse: MutableList<SimilarityFeatureRow>? = null
        var strongCount = 0
        for (entry in window) {
            val distance = (entry.subjectPHash xor currentPHash).countOneBits()
            if (distance <= 16) {
                if (coarse == null) coarse = ArrayList()
                coarse.add(entry.row)
                if (distance == 0) {
                    strongCount++
                    if (strongCount >= 8) {
                        return ArrayList<SimilarityFeatureRow>().also { strong ->
                            for (entry in window) {
                                if ((entry.subjectPHash xor currentPHash).countOneBits() == 0) {
                                    strong.add(entry.row)
                                    if (strong.size >= 8) break
                                }
                            }
                        }
                    }
                }
            }
        }
        /**
         * Fewer than 8 exact matches returns all coarse hits, which can be up to the whole window;
         * the caller sorts them and keeps 8.
         */
        return coarse ?: emptyList()
    }

    private fun histogramCache(photoCount: Int): MutableMap<String, DoubleArray> =
        if (photoCount <= HISTOGRAM_RESIDENT_CAP) {
            HashMap(max(photoCount, 16))
        } else {
            // Uses access order with removeEldestEntry, so the least recently used histogram is
            // evicted once the map holds more than 32000 entries. Evicted histograms are parsed
            // again if needed.
            object : LinkedHashMap<String, DoubleArray>(HISTOGRAM_RESIDENT_CAP, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DoubleArray>?): Boolean =
                    size > HISTOGRAM_RESIDENT_CAP
            }
        }

    /**
     * True for 3000 photos or more.
     */
    fun shouldPersistCheckpoint(photoCount: Int): Boolean = photoCount >= CANDIDATE_CHECKPOINT_MIN_PHOTOS
}
