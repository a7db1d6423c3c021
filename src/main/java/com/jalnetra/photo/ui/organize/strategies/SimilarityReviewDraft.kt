/*
 * Immutable review state for a group of similar items keyed by URI strings, tracking which are
 * marked for deletion or excluded and whether the choice is confirmed. Each method returns a new
 * copy, and toggle and exclude reset confirmation, so confirm must run again after any edit.
 */
package com.jalnetra.photo.ui.organize.strategies

data class SimilarityReviewDraft(
    val deleteUris: Set<String> = emptySet(),
    val excludedUris: Set<String> = emptySet(),
    val confirmed: Boolean = false,
    val memberUris: Set<String> = emptySet(),
) {
    /**
     * Removes deleted URIs from every set but leaves the confirmed flag unchanged.
     */
    fun afterDeletion(deleted: Set<String>): SimilarityReviewDraft =
        copy(
            deleteUris = deleteUris - deleted,
            excludedUris = excludedUris - deleted,
            memberUris = memberUris - deleted,
        )

    fun toggle(uri: String): SimilarityReviewDraft =
        copy(
            deleteUris =
                if (deleteUris.contains(uri)) {
                    deleteUris - uri
                } else {
                    deleteUris + uri
                },
            confirmed = false,
        )

    fun exclude(uri: String): SimilarityReviewDraft =
        copy(
            deleteUris = deleteUris - uri,
            excludedUris = excludedUris + uri,
            confirmed = false,
        )

    /**
     * Example: delete {a,b,c}, available {a,b}, excluded {b} gives delete {a}.
     */
    fun confirm(availableUris: Set<String>): SimilarityReviewDraft =
        copy(
            deleteUris = deleteUris.intersect(availableUris) - excludedUris,
            confirmed = true,
        )
}
