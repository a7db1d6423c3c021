/*
 * Drives SystemDeleteQueue.next in a loop, passing step.remaining back in each time, against a
 * callback that throws through require whenever the window holds the fourth URI and otherwise
 * reports the whole window as accepted. The other four URIs must all be sent, and only the bad one
 * may be skipped.
 */
package com.jalnetra.photo.data

import org.junit.Assert.assertEquals
import org.junit.Test

class SystemDeleteQueueTest {
    @Test
    fun rejectedWindowHalvesAndSkipsOnlyTheBadItem() {
        val pending = (1..5).map { "content://media/external/images/media/$it" }
        val bad = pending[3]
        var left = pending
        val sent = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        while (left.isNotEmpty()) {
            val step = SystemDeleteQueue.next(left, limit = 4) { window ->
                require(bad !in window)
                window.size
            }
            sent += step.accepted
            skipped += step.skipped
            left = step.remaining
        }
        assertEquals(pending - bad, sent.sorted())
        assertEquals(listOf(bad), skipped)
    }
}
