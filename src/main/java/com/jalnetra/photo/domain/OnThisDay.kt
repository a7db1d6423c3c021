/*
 * Checks whether a timestamp falls on today's month and day in any other year, read in the system
 * time zone.
 */
package com.jalnetra.photo.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object OnThisDay {
    fun matches(time: Long, now: LocalDate = LocalDate.now()): Boolean {
        // A zero or negative timestamp counts as missing and never matches.
        if (time <= 0L) return false
        val date = Instant.ofEpochMilli(time)
        val local = date.atZone(ZoneId.systemDefault()).toLocalDate()
        return local.month == now.month &&
            local.dayOfMonth == now.dayOfMonth &&
            local.year != now.year
    }

    /**
     * An item matches if either its taken time or its added time matches.
     */
    fun matchesItem(dateTaken: Long, added: Long, now: LocalDate = LocalDate.now()): Boolean =
        matches(dateTaken, now) || matches(added, now)
}
