/*
 * Turns EXIF and video capture-time strings into epoch milliseconds, with 0 for anything that
 * cannot be parsed. The STRICT resolver rejects dates that do not exist, not just malformed text.
 */
package com.jalnetra.photo.data

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

internal object MediaCaptureDate {
    private val exifFormat = DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss")
        .withResolverStyle(ResolverStyle.STRICT)
    private val videoFormat = DateTimeFormatter
        .ofPattern("uuuuMMdd'T'HHmmss[.SSS]X")
        .withResolverStyle(ResolverStyle.STRICT)

    fun exif(value: String?, offset: String?, zone: ZoneId = ZoneId.systemDefault()): Long =
        runCatching {
            val local = LocalDateTime.parse(value?.trim(), exifFormat)
            // An offset that is present but invalid throws, so the result is 0 and does not fall
            // back to zone.
            val parsedOffset = offset?.trim()?.takeIf(String::isNotBlank)?.let(ZoneOffset::of)
            val instant = parsedOffset?.let(local::toInstant) ?: local.atZone(zone).toInstant()
            // A time before the epoch also becomes 0, the same as a parse failure.
            instant.toEpochMilli().coerceAtLeast(0L)
        }.getOrDefault(0L)

    fun video(value: String?): Long =
        runCatching {
            OffsetDateTime.parse(value?.trim(), videoFormat)
                .toInstant()
                .toEpochMilli()
                .coerceAtLeast(0L)
        }.getOrDefault(0L)
}
