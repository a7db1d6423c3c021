/*
 * Holds a review draft's member and excluded URI sets along with its confirmed and has-deletes
 * flags.
 */
package com.jalnetra.photo.ui.organize.strategies

data class ReviewDraftIndex(
    val memberUris: Set<String>,
    val confirmed: Boolean,
    val hasDeletes: Boolean,
    val excludedUris: Set<String>
)
