/*
 * Reduces an achievement event log to an organized-media count and byte totals.
 * summarizeAchievements does the reduction. summarizeAchievementSession runs it on pre-session,
 * full and in-session scoped slices and combines the results.
 */
package com.jalnetra.photo.domain

import com.jalnetra.photo.data.local.AchievementEvent

data class AchievementSummary(
    val organizedCount: Int = 0,
    val releasedBytes: Long = 0L,
    val addedBytes: Long = 0L,
    val netBytes: Long = 0L,
)

/** 把成就流水汇总成真实成就卡片。*/
fun summarizeAchievements(events: List<AchievementEvent>): AchievementSummary {
    val uniqueEvents = events.distinctBy { it.eventId }
    /**
     * Holds a count: media with any DELETE, or whose latest event by createdAt, then eventId, is
     * ORGANIZE. ORGANIZE followed by UNDO counts zero.
     */
    val latestByMedia = uniqueEvents
        .filter { it.kind == "ORGANIZE" || it.kind == "UNDO" || it.kind == "DELETE" }
        .groupBy { it.mediaKey }
        .count { (_, rows) ->
            rows.any { it.kind == "DELETE" } ||
                rows.maxWithOrNull(compareBy<AchievementEvent> { it.createdAt }.thenBy { it.eventId })?.kind == "ORGANIZE"
        }
    /**
     * Negative bytes are clamped to 0 first; DELETE adds and OUTPUT subtracts. Example: DELETE 500
     * and OUTPUT 800 give net -300, so releasedBytes 0 and addedBytes 300.
     */
    val releasedBytes = uniqueEvents.fold(0L) { total, event ->
        when (event.kind) {
            "DELETE" -> total.plusSaturated(event.bytes.coerceAtLeast(0L))
            "OUTPUT" -> total.plusSaturated(-event.bytes.coerceAtLeast(0L))
            else -> total
        }
    }
    val safeReleasedBytes = releasedBytes.coerceAtLeast(0L)
    return AchievementSummary(
        organizedCount = latestByMedia,
        releasedBytes = safeReleasedBytes,
        // Long.MIN_VALUE 取反会溢出，单独映射为 Long.MAX_VALUE
        addedBytes = if (releasedBytes == Long.MIN_VALUE) Long.MAX_VALUE else (-releasedBytes).coerceAtLeast(0L),
        netBytes = releasedBytes,
    )
}

/** 从历史基线推出当前会话成绩；只统计给定集合中仍存在的 Uri。*/
fun summarizeAchievementSession(
    achievementEvents: List<AchievementEvent>,
    sessionStart: Long,
    scopeUris: Set<String>,
): AchievementSummary {
    // organizedCount, addedBytes and netBytes come only from in-session events whose mediaUri is
    // in scopeUris. Example: pre-session net 100 and full net 400 give releasedBytes 300.
    val before = summarizeAchievements(achievementEvents.filter { it.createdAt < sessionStart })
    val all = summarizeAchievements(achievementEvents)
    val current = summarizeAchievements(achievementEvents.filter { it.createdAt >= sessionStart && it.mediaUri in scopeUris })
    // Released bytes: full-log total minus pre-sessionStart total, not limited to scopeUris.
    return current.copy(
        releasedBytes = (all.netBytes - before.netBytes).coerceAtLeast(0L),
    )
}

private fun Long.plusSaturated(other: Long): Long = saturatedAdd(this, other)
