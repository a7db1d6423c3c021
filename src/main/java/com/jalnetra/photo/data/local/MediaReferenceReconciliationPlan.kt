/*
 * Holds the result of reconciling media references: rows to upsert into the missing-reference
 * state, marker URIs to delete, and URI sets grouped as newly missing, resolved, cleanup and
 * pending.
 */
package com.jalnetra.photo.data.local

/**
 * A plain value holder; nothing here checks that the URI sets are disjoint.
 */
data class MediaReferenceReconciliationPlan(
    val statesToUpsert: List<MissingMediaReferenceEntity>,
    val markerUrisToDelete: Set<String>,
    val newMissingUris: Set<String>,
    val resolvedMissingUris: Set<String>,
    val cleanupUris: Set<String>,
    val pendingUris: Set<String>
) {
    companion object {
        /** 计划函数的叫法：确认移除的 Uri 即要清理的 Uri，待删标记为已恢复与已确认两者。 */
        operator fun invoke(stateUpserts: List<MissingMediaReferenceEntity>, stateDeletions: Set<String>, newMissingUris: Set<String>, resolvedUris: Set<String>, confirmedRemovedUris: Set<String>, pendingMissingUris: Set<String>) =
            MediaReferenceReconciliationPlan(stateUpserts, stateDeletions, newMissingUris, resolvedUris, confirmedRemovedUris, pendingMissingUris)
    }
}
