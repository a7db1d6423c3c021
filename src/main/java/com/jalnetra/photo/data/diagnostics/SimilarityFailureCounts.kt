/*
 * Counts similarity attempts and failures, buckets failure reasons, tracks distinct failed media,
 * and decides which failures may emit detail, all under the instance lock. snapshot flattens these
 * counters into a map.
 */
package com.jalnetra.photo.data.diagnostics

internal class SimilarityFailureCounts(
  private val mediaLimit: Int = 2_048,
  private val detailLimit: Int = 12,
  private val perStageDetailLimit: Int = 12,
) {
  private val media = HashSet<String>()
  private val reasons = LinkedHashMap<String, Long>()
  private val stageDetails = HashMap<String, Int>()
  private var attempts = 0L
  private var failures = 0L
  private var details = 0
  private var capped = false

  @Synchronized
  fun attempt() {
    attempts += 1
  }

  @Synchronized
  fun failure(uri: String?, stage: String, reason: String): Boolean {
    failures += 1
    // Only 24 distinct stage:reason keys are kept, and later new pairs count under "other".
    val key = if ("$stage:$reason" in reasons || reasons.size < 24) "$stage:$reason" else "other"
    reasons[key] = (reasons[key] ?: 0L) + 1
    if (uri != null && uri !in this.media) {
      // Once mediaLimit URIs are stored, new ones only set capped.
      if (this.media.size < mediaLimit) this.media += uri else capped = true
    }
    val stageCount = stageDetails[stage] ?: 0
    // With the defaults of 12 and 12, the total cap is always reached before any per-stage cap.
    return if (details < detailLimit && stageCount < perStageDetailLimit) {
      details += 1
      stageDetails[stage] = stageCount + 1
      true
    } else {
      false
    }
  }

  @Synchronized
  fun snapshot(): Map<String, Any> = buildMap {
    put("attempts", attempts)
    put("failures", failures)
    put("distinctFailedMediaTracked", media.size)
    put("distinctMediaCapped", capped)
    put("detailsEmitted", details)
    // Counts failures that got no detail slot.
    put("detailsSuppressed", failures - details)
    reasons.forEach { (key, count) -> put("reason_${key.replace(':', '_')}", count) }
  }
}
