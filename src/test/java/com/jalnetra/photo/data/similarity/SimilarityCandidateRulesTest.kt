/*
 * Checks three stages of similarity grouping on hand-built feature rows: HammingIndex lookups by
 * hash distance, CandidateFinder pairing, and StrictGroupBuilder grouping with exclusions. Each
 * row differs from row a in a chosen field: b is a near copy, far has every pHash bit flipped and
 * another histogram, blank matches a except for very low sharpness. verified builds
 * PairVerification values with only the confidence varying.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureRow
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.PairVerification
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SimilarityCandidateRulesTest {
    private val base = 0x0F0F_3C3C_5A5A_9669L

    /**
     * Bin i holds (i * step) % 9 + 1, normalised to sum 1 before encoding; for step 2, bins 0, 1
     * and 5 hold 1, 3 and 2 before normalising. Equal steps give equal histograms, so a, b and
     * blank share one.
     */
    private fun histogram(step: Int): String {
        val raw = DoubleArray(64) { ((it * step) % 9 + 1).toDouble() }
        return SimilarityMath.encodeHistogram(raw.map { it / raw.sum() }.toDoubleArray())
    }

    /**
     * The second field is 1_000 plus the whole part of quality, for example 1_050 for a and 1_040
     * for b.
     */
    private fun row(name: String, pHash: Long, dHash: Long, step: Int, sharpness: Double, quality: Double, taken: Long) =
        SimilarityFeatureRow("content://media/$name", 1_000L + quality.toLong(), "", pHash, dHash, histogram(step),
            sharpness, quality, 400, 300, taken, false)

    private val a = row("a", base, 0x1234L, 2, 200.0, 50.0, 1_000L)
    /**
     * b differs from a in three pHash bits and one dHash bit, with lower sharpness and quality and
     * a later time.
     */
    private val b = row("b", base xor 0b111, 0x1235L, 2, 150.0, 40.0, 2_000_000L)
    /**
     * Inverting every bit puts far at Hamming distance 64 from a.
     */
    private val far = row("c", base.inv(), 0x7777_0000L, 5, 180.0, 30.0, 3_000_000L)
    /**
     * Same hashes and histogram as a; only the sharpness of 5.0 should keep it out of any pair.
     */
    private val blank = row("d", base, 0x1234L, 2, 5.0, 20.0, 4_000_000L)

    private fun verified(left: SimilarityFeatureRow, right: SimilarityFeatureRow, confidence: Double) =
        PairVerification(left.mediaUri, right.mediaUri, confidence, 3, 0.95, 30, 0.9, 0.9, 0.9, false)

    @Test
    fun hammingIndexReturnsHashesWithinRadiusAndCapsExactMatches() {
        // The key function returns the value itself, so distances from 0 are 0, 1, 3, 8 and 64;
        // radius 3 keeps the first three.
        val index = HammingIndex<Long> { it }
        listOf(0L, 0b1L, 0b111L, 0xFFL, -1L).forEach(index::add)
        assertEquals(setOf(0L, 0b1L, 0b111L), index.query(0L, radius = 3, exactMatchLimit = 10).toSet())

        // Every entry has hash 42, so all are exact matches and the limit of 2 keeps the first two
        // added.
        val exact = HammingIndex<String> { 42L }
        listOf("first", "second", "third").forEach(exact::add)
        assertEquals(listOf("first", "second"), exact.query(42L, radius = 10, exactMatchLimit = 2))
    }

    @Test
    fun candidateFinderPairsNearFramesOnlyAndSkipsBlankOrDistantPhotos() = runBlocking {
        val candidates = CandidateFinder.find(listOf(a, b, far, blank))
        assertEquals(listOf(CandidatePair(a.mediaUri, b.mediaUri)), candidates)
    }

    @Test
    fun strictGroupsKeepCliquesCoverTheBestPhotoAndHonourExclusions() {
        // c is verified against a only; it cannot share a group with b, so the clique is {a, b}.
        val groups = StrictGroupBuilder.build(listOf(b, far, a), listOf(verified(a, b, 0.95), verified(a, far, 0.9)), emptySet())
        // far is verified against a but not against b, so it cannot join; the single group is a
        // with b.
        assertEquals(1, groups.size)
        val group = groups.single()
        // a is expected as centre, having the higher sharpness and quality of the two.
        assertEquals(a.mediaUri, group.centerUri)
        assertEquals(listOf(a.mediaUri, b.mediaUri), group.memberUris)
        assertEquals(0.95, group.confidence, 1e-9)
        // Only b's size counts as reclaimable, since the centre a is the photo kept.
        assertEquals(b.mediaSize, group.reclaimableBytes)
        // The one cohesion rejection recorded is far's.
        assertEquals(1, StrictGroupBuilder.getLastStats().cohesionRejections)

        // The excluded pair removes the only verified link, leaving nothing to group.
        val excluded = StrictGroupBuilder.build(listOf(a, b), listOf(verified(a, b, 0.95)), setOf(a.mediaUri to b.mediaUri))
        assertTrue(excluded.isEmpty())
    }
}
