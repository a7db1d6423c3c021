/*
 * Holds two media URI strings as a left and right pair.
 */
package com.jalnetra.photo.domain

data class CandidatePair(
    val leftUri: String,
    val rightUri: String,
)
