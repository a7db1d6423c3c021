/*
 * Greedily partitions photos into groups in which every pair either has an accepted verification
 * edge or passes CandidateMatchPolicy.canVerify. build indexes features by URI and turns
 * non-excluded verifications into an undirected neighbour map. It then walks seeds from highest
 * qualityScore, and each seed takes its unassigned verified neighbours in quality order when they
 * fit every member already taken. A photo ends up in at most one group, and the counters of the
 * latest build are published for getLastStats.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureRow
import com.jalnetra.photo.domain.PairVerification
import com.jalnetra.photo.domain.SimilarityGroupResult
import java.util.UUID

/** 严格 clique：新成员必须与组内所有成员两两验证同组。 */
object StrictGroupBuilder {
    data class Stats(
        val cohesionRejections: Int = 0,
        /** 因同一张已在更优组中被消费而丢弃的验证边。 */
        val edgesDroppedByAssignment: Int = 0,
    )

    /**
     * Replaced as a whole snapshot at the end of each build, so other threads read either the
     * previous or the new counters.
     */
    @Volatile
    private var lastStats = Stats()

    fun getLastStats(): Stats = lastStats

    fun build(
        features: List<SimilarityFeatureRow>,
        verified: List<PairVerification>,
        excludedPairs: Set<Pair<String, String>>,
    ): List<SimilarityGroupResult> {
        val byUri = features.associateBy { it.mediaUri }
        val neighbors = HashMap<String, MutableList<Pair<String, Double>>>()
        val verifiedPairs = HashSet<Pair<String, String>>()
        for (v in verified) {
            // Canonical ordering lets an exclusion match whichever way round the verification
            // names the pair; excluded pairs enter neither the neighbour map nor the verified set.
            val key = ordered(v.leftUri, v.rightUri)
            if (key in excludedPairs) continue
            verifiedPairs.add(key)
            neighbors.getOrPut(v.leftUri) { mutableListOf() }.add(v.rightUri to v.confidence)
            neighbors.getOrPut(v.rightUri) { mutableListOf() }.add(v.leftUri to v.confidence)
        }
        val cohesion = Cohesion(byUri, verifiedPairs, excludedPairs)

        val assigned = mutableSetOf<String>()
        val groups = mutableListOf<SimilarityGroupResult>()
        var cohesionRejections = 0
        var edgesDroppedByAssignment = 0

        // A seed already absorbed into an earlier, better seed's group is skipped, so it can never
        // start its own group.
        for (seed in features.sortedByDescending { it.qualityScore }) {
            if (seed.mediaUri in assigned) continue
            val members = mutableListOf<Pair<String, Double>>()
            val rawVerifiedNeighbors = neighbors[seed.mediaUri].orEmpty()
            // If the seed has verified neighbours A (already assigned), B and C, this adds 1.
            edgesDroppedByAssignment += rawVerifiedNeighbors.count { assigned.contains(it.first) }
            val candidates = rawVerifiedNeighbors
                .filterNot { assigned.contains(it.first) }
                .sortedByDescending { byUri[it.first]?.qualityScore ?: 0.0 }
            for (neighbor in candidates) {
                // Candidates are checked only against accepted members, because their link to the
                // seed is itself a verified edge. The first candidate always joins, and a rejected
                // candidate is not reconsidered.
                if (members.all { cohesion.canShareGroup(neighbor.first, it.first) }) {
                    members += neighbor
                } else {
                    cohesionRejections++
                }
            }
            // A seed with no accepted neighbour stays unassigned and can still join a later seed's
            // group.
            if (members.isEmpty()) continue

            val mediaUris = listOf(seed.mediaUri) + members.map { it.first }
            assigned += mediaUris
            // A name-based UUID over the sorted URIs gives the same id for the same member set in
            // any order.
            val groupId = UUID.nameUUIDFromBytes(
                mediaUris.sorted().joinToString("|").toByteArray(Charsets.UTF_8),
            ).toString()
            groups += SimilarityGroupResult(
                id = groupId,
                centerUri = seed.mediaUri,
                memberUris = mediaUris,
                confidence = members.minOf { it.second },
                reclaimableBytes = mediaUris.drop(1).sumOf { byUri[it]?.mediaSize ?: 0L },
            )
        }
        lastStats = Stats(
            cohesionRejections = cohesionRejections,
            edgesDroppedByAssignment = edgesDroppedByAssignment,
        )
        return groups.sortedByDescending { it.reclaimableBytes }
    }

    /**
     * Per-build cache of parsed histograms and decoded subject signatures, keyed by URI.
     */
    private class Cohesion(
        private val byUri: Map<String, SimilarityFeatureRow>,
        private val verifiedPairs: Set<Pair<String, String>>,
        private val excludedPairs: Set<Pair<String, String>>,
    ) {
        private val histograms = HashMap<String, DoubleArray>()
        private val subjects = HashMap<String, SubjectSignature?>()

        /**
         * An exclusion overrides a verification, and a URI missing from the features always fails.
         */
        fun canShareGroup(leftUri: String, rightUri: String): Boolean {
            val pair = ordered(leftUri, rightUri)
            if (pair in excludedPairs) return false
            // 已验证接受的边直接信任。
            if (pair in verifiedPairs) return true
            val left = byUri[leftUri] ?: return false
            val right = byUri[rightUri] ?: return false
            return CandidateMatchPolicy.canVerify(
                pHashDistance = SimilarityMath.hammingDistance(left.pHash, right.pHash),
                dHashDistance = SimilarityMath.hammingDistance(left.dHash, right.dHash),
                left = subject(left),
                right = subject(right),
                colorCorrelation = SimilarityMath.colorCorrelation(histogram(left), histogram(right)),
                leftSharpness = left.sharpness,
                rightSharpness = right.sharpness,
            )
        }

        private fun histogram(feature: SimilarityFeatureRow): DoubleArray =
            histograms.getOrPut(feature.mediaUri) { SimilarityMath.parseHistogram(feature.colorHistogram) }

        /**
         * getOrPut treats a stored null as absent, so a null decode result is recomputed on every
         * call.
         */
        private fun subject(feature: SimilarityFeatureRow): SubjectSignature? =
            subjects.getOrPut(feature.mediaUri) { CenterHashCodec.decode(feature.sha256) }
    }
}

/**
 * Lexicographic ordering yields one key per unordered pair.
 */
private fun ordered(a: String, b: String): Pair<String, String> =
    if (a <= b) a to b else b to a
