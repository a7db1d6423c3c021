/*
 * Holds one process-wide atomic flag: requestYield sets it, clearYield resets it, and shouldYield
 * reads it from any thread.
 */
package com.jalnetra.photo.data.similarity

import java.util.concurrent.atomic.AtomicBoolean

object SimilarityForegroundGate {
    private val yieldRequested = AtomicBoolean(false)

    fun requestYield(): Boolean {
        yieldRequested.set(true)
        return true
    }

    fun clearYield() {
        yieldRequested.set(false)
    }

    fun shouldYield(): Boolean = yieldRequested.get()
}
