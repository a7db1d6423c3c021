/*
 * Builds the achievement view (badge progress, streaks, metric values, a timeline of footprints
 * and a seven-day trend) from stored session rows and recorded unlock times. A fixed list of
 * definitions pairs each badge with a metric and a threshold. achievementMetrics turns totals and
 * sessions into metric values, and reachedDefinitions and buildAchievementOverview compare those
 * values with the thresholds. Only rows of kind "SESSION" with activity feed streaks, maxima,
 * monthly totals, footprints and the trend, while totals include every row. Each session is placed
 * on a calendar day from endedAt, or updatedAt when endedAt is null, in the given zone.
 */
package com.jalnetra.photo.domain

import com.jalnetra.photo.data.local.AchievementSessionEntity
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Binary units, so 100 * MB is 104,857,600 bytes.
 */
private const val MB = 1024L * 1024L

private const val GB = 1024L * 1024L * 1024L

/**
 * Definitions keep their insertion order: four tiered ladders followed by five special badges.
 */
val achievementDefinitions: List<AchievementDefinition> = buildList {
        // Builds one definition per tier, using the tier's position as its order and deriving the
        // description text from that tier's threshold.
        fun ladder(
            category: AchievementCategory,
            metric: AchievementMetric,
            unit: AchievementUnit,
            iconKey: String,
            tiers: Array<Triple<String, String, Long>>,
            description: (Long) -> String,
        ) = tiers.mapIndexed { index, (id, name, threshold) ->
            AchievementDefinition(id, category, name, description(threshold), threshold, unit, iconKey, index, metric)
        }

        addAll(
            ladder(
                AchievementCategory.ORGANIZE,
                AchievementMetric.TOTAL_ORGANIZED,
                AchievementUnit.COUNT,
                "organize",
                arrayOf(
                    Triple("FIRST_ORGANIZE", "首次整理", 1),
                    Triple("ORGANIZE_100", "整理入门", 100),
                    Triple("ORGANIZE_500", "整理达人", 500),
                    Triple("ORGANIZE_1000", "整理大师", 1_000),
                    Triple("ORGANIZE_3000", "整理专家", 3_000),
                    Triple("ORGANIZE_5000", "整理高手", 5_000),
                    Triple("ORGANIZE_10000", "整理典藏家", 10_000),
                ),
            ) { "累计整理 ${it.formatCount()} 项" },
        )
        addAll(
            ladder(
                AchievementCategory.ARCHIVE,
                AchievementMetric.TOTAL_ARCHIVED,
                AchievementUnit.COUNT,
                "archive",
                arrayOf(
                    Triple("ARCHIVE_1", "初次归纳", 1),
                    Triple("ARCHIVE_10", "归纳入门", 10),
                    Triple("ARCHIVE_100", "归纳能手", 100),
                    Triple("ARCHIVE_500", "归纳达人", 500),
                    Triple("ARCHIVE_1000", "归纳大师", 1_000),
                    Triple("ARCHIVE_3000", "归纳专家", 3_000),
                ),
            ) { "累计归纳 ${it.formatCount()} 项" },
        )
        // Thresholds here are byte counts compared against TOTAL_RELEASED, for example 5 * GB =
        // 5,368,709,120.
        addAll(
            ladder(
                AchievementCategory.RELEASE,
                AchievementMetric.TOTAL_RELEASED,
                AchievementUnit.BYTES,
                "release",
                arrayOf(
                    Triple("RELEASE_100MB", "初次释放", 100 * MB),
                    Triple("RELEASE_1GB", "空间释放者", GB),
                    Triple("RELEASE_5GB", "轻盈达人", 5 * GB),
                    Triple("RELEASE_10GB", "空间守护者", 10 * GB),
                    Triple("RELEASE_50GB", "清理专家", 50 * GB),
                    Triple("RELEASE_100GB", "极致轻盈", 100 * GB),
                ),
            ) { "累计删除大小 ${it.formatSize()}，扣除压缩新增占用；实际释放空间以系统为准" },
        )
        addAll(
            ladder(
                AchievementCategory.STREAK,
                AchievementMetric.LONGEST_STREAK,
                AchievementUnit.DAYS,
                "streak",
                arrayOf(
                    Triple("STREAK_3", "坚持三天", 3),
                    Triple("STREAK_7", "整理一周", 7),
                    Triple("STREAK_14", "持续两周", 14),
                    Triple("STREAK_30", "整理达人月", 30),
                    Triple("STREAK_60", "坚持两月", 60),
                    Triple("STREAK_100", "百日整理", 100),
                ),
            ) { "连续整理 $it 天" },
        )
        // Special badges set their order explicitly (0 to 4) and pass an extra trailing true flag
        // that the ladder badges leave at its default.
        add(
            AchievementDefinition(
                "FIRST_DELETE",
                AchievementCategory.SPECIAL,
                "断舍离",
                "第一次删除不需要的文件",
                1,
                AchievementUnit.COUNT,
                "delete",
                0,
                AchievementMetric.TOTAL_DELETED,
                true,
            ),
        )
        add(
            AchievementDefinition(
                "FIRST_COMPRESS",
                AchievementCategory.SPECIAL,
                "瘦身成功",
                "第一次完成视频压缩",
                1,
                AchievementUnit.COUNT,
                "compress",
                1,
                AchievementMetric.TOTAL_COMPRESSED,
                true,
            ),
        )
        // With a null metric, this badge is never returned by reachedDefinitions and can be earned
        // only through an entry in the unlock map.
        add(
            AchievementDefinition(
                "FIRST_SIMILAR",
                AchievementCategory.SPECIAL,
                "去重有方",
                "第一次清理相似照片",
                1,
                AchievementUnit.COUNT,
                "similar",
                2,
                null,
                true,
            ),
        )
        add(
            AchievementDefinition(
                "SESSION_ORGANIZE_100",
                AchievementCategory.SPECIAL,
                "一气呵成",
                "单次整理 100 项",
                100,
                AchievementUnit.COUNT,
                "session",
                3,
                AchievementMetric.MAX_SESSION_ORGANIZED,
                true,
            ),
        )
        add(
            AchievementDefinition(
                "DAY_ORGANIZE_500",
                AchievementCategory.SPECIAL,
                "整理狂欢日",
                "一天内整理 500 项",
                500,
                AchievementUnit.COUNT,
                "day",
                4,
                AchievementMetric.MAX_DAY_ORGANIZED,
                true,
            ),
        )
    }

/**
 * associateBy keeps the last definition for a repeated id.
 */
private val definitionsById = achievementDefinitions.associateBy { it.id }

/**
 * Returns null for an unknown id, so callers such as the unlock footprints skip that id.
 */
fun achievementDefinition(id: String): AchievementDefinition? = definitionsById[id]

/**
 * Returns (current, longest) consecutive-day runs. Example: days {May 1, 2, 3, 5} with today May 6
 * give runs 1, 2, 3, 1, so longest is 3 and current is 1. With today May 7, current is 0.
 */
fun achievementStreaks(days: Collection<LocalDate>, today: LocalDate): Pair<Int, Int> {
        // The sorted set removes duplicate days and orders them, which the adjacency check relies
        // on.
        val sorted = days.toSortedSet()
        if (sorted.isEmpty()) return 0 to 0
        var longest = 0
        var active = 0
        var previous: LocalDate? = null
        sorted.forEach { day ->
            active = if (previous?.plusDays(1) == day) active + 1 else 1
            longest = maxOf(longest, active)
            previous = day
        }
        val last = sorted.last()
        // The last run counts as current only if it ends today or yesterday, so an unfinished
        // today does not break a streak.
        val current = if (last == today || last == today.minusDays(1)) active else 0
        return current to longest
    }

/**
 * The totals come from the caller, while the per-session and per-day maxima are computed here from
 * qualifying sessions only.
 */
fun achievementMetrics(
        sessions: List<AchievementSessionEntity>,
        total: AchievementTotals,
        longestStreak: Int,
        zone: ZoneId,
    ): Map<AchievementMetric, Long> {
        val strict = sessions.filter { it.kind == "SESSION" && it.hasActivity }
        // The map holds every metric the definitions use, and an empty session list yields 0 for
        // both maxima.
        return mapOf(
            AchievementMetric.TOTAL_ORGANIZED to total.organized,
            AchievementMetric.TOTAL_ARCHIVED to total.archived,
            AchievementMetric.TOTAL_RELEASED to total.releasedBytes,
            AchievementMetric.LONGEST_STREAK to longestStreak.toLong(),
            AchievementMetric.TOTAL_DELETED to total.deleted,
            AchievementMetric.TOTAL_COMPRESSED to total.compressed,
            AchievementMetric.MAX_SESSION_ORGANIZED to (strict.maxOfOrNull { it.organizedCount.toLong() } ?: 0L),
            AchievementMetric.MAX_DAY_ORGANIZED to
                (
                    strict.groupBy { it.day(zone) }
                        .maxOfOrNull { (_, daySessions) -> daySessions.sumOf { it.organizedCount.toLong() } }
                        ?: 0L
                    ),
        )
    }

/**
 * A missing metric value counts as 0, and a definition without a metric is never reached.
 */
fun reachedDefinitions(metrics: Map<AchievementMetric, Long>): List<AchievementDefinition> =
        achievementDefinitions.filter { definition ->
            definition.metric?.let { (metrics[it] ?: 0L) >= definition.threshold } ?: false
        }

/**
 * now is epoch milliseconds. The zone decides which calendar day, month and "today" every session
 * falls into.
 */
fun buildAchievementOverview(
        sessions: List<AchievementSessionEntity>,
        unlocks: Map<String, Long>,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): AchievementOverview {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val month = YearMonth.from(today)
        val strict = sessions.filter { it.kind == "SESSION" && it.hasActivity }
        // total spans all rows, baseline included, whereas monthTotal counts only qualifying
        // sessions in the current month.
        val total = sessions.sum(zone)
        val (currentStreak, longestStreak) = achievementStreaks(strict.map { it.day(zone) }, today)
        val monthTotal = strict.filter { YearMonth.from(it.day(zone)) == month }.sum(zone)
        val metrics = achievementMetrics(sessions, total, longestStreak, zone)
        // Progress is the metric value. A badge without a metric shows its full threshold once
        // unlocked and 0 otherwise. Earned means either unlocked or at the threshold, so a badge
        // never regresses after unlocking.
        val badges =
            achievementDefinitions.map { definition ->
                val progress =
                    definition.metric?.let { metrics[it] }
                        ?: if (definition.id in unlocks) definition.threshold else 0L
                val earned =
                    definition.id in unlocks ||
                        (
                            definition.metric?.let { (metrics[it] ?: 0L) >= definition.threshold }
                                ?: false
                    )
                BadgeProgress(definition, progress, earned, unlocks[definition.id])
            }

        // Gathers at most 7 recent days of this month, then 6 earlier months, then 4 latest
        // unlocks, each stamped with its newest end or update time.
        val footprints = mutableListOf<AchievementFootprint>()
        strict
            .filter { YearMonth.from(it.day(zone)) == month }
            .groupBy { it.day(zone) }
            .toSortedMap(Comparator.reverseOrder())
            .entries
            .take(7)
            .forEach { (day, items) ->
                footprints += AchievementFootprint(
                    FootprintKind.DAY,
                    items.maxOf { it.endedAt ?: it.updatedAt },
                    dayLabel(today, day),
                    items.sum(zone),
                )
            }
        // The month label adds the year only when it differs from today's year.
        strict
            .filter { YearMonth.from(it.day(zone)) < month }
            .groupBy { YearMonth.from(it.day(zone)) }
            .toSortedMap(Comparator.reverseOrder())
            .entries
            .take(6)
            .forEach { (value, items) ->
                footprints += AchievementFootprint(
                    FootprintKind.MONTH,
                    items.maxOf { it.endedAt ?: it.updatedAt },
                    if (value.year == today.year) "${value.monthValue}月" else "${value.year}年${value.monthValue}月",
                    items.sum(zone),
                )
            }
        // Unlocks with unknown ids are dropped after the take, so fewer than four may appear.
        unlocks.entries
            .sortedByDescending { it.value }
            .take(4)
            .forEach { (id, time) ->
                achievementDefinition(id)?.let { definition ->
                    footprints += AchievementFootprint(
                        FootprintKind.UNLOCK,
                        time,
                        dayLabel(today, Instant.ofEpochMilli(time).atZone(zone).toLocalDate()),
                        definition = definition,
                    )
                }
            }
        if (footprints.size > 1) {
            footprints.sortByDescending { it.time }
        }
        // The history entry is appended after sorting so it stays last, dated by the earliest
        // baseline start. take(16) keeps it only when fewer than 16 entries precede it.
        val baseline = sessions.filter { it.kind == "BASELINE" && it.hasActivity }
        if (baseline.isNotEmpty()) {
            footprints += AchievementFootprint(FootprintKind.HISTORY, baseline.minOf { it.startedAt }, "更早", baseline.sum(zone))
        }

        // The window is today minus 6 through today, seven days in all. For today May 10 that is
        // May 4 to May 10, and days without sessions get 0.
        val start = today.minusDays(6)
        val byDay = strict.filter {
            val day = it.day(zone)
            day >= start && day <= today
        }.groupBy { it.day(zone) }
            .mapValues { (_, items) -> items.sumOf { it.organizedCount.toLong() } }
        val trend = (0..6).map { offset ->
            val day = start.plusDays(offset.toLong())
            AchievementTrendDay(day, byDay[day] ?: 0)
        }
        return AchievementOverview(total, monthTotal, currentStreak, longestStreak, metrics, badges, footprints.take(16), trend)
    }

/**
 * Overflow happened when the result's sign differs from both operands. Example: Long.MAX_VALUE + 1
 * wraps negative, so MAX_VALUE is returned. A negative overflow returns MIN_VALUE.
 */
internal fun saturatedAdd(a: Long, b: Long): Long {
        val result = a + b
        return when {
            ((a xor result) and (b xor result)) < 0 -> if (a < 0) Long.MIN_VALUE else Long.MAX_VALUE
            else -> result
        }
    }

private fun AchievementSessionEntity.day(zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(endedAt ?: updatedAt).atZone(zone).toLocalDate()

/**
 * Counts are summed plainly. Released bytes use saturating addition and are clamped to at least 0,
 * since rows may carry negative values. activeDays counts distinct days of qualifying sessions
 * only.
 */
private fun List<AchievementSessionEntity>.sum(zone: ZoneId): AchievementTotals =
        AchievementTotals(
            organized = sumOf { it.organizedCount.toLong() },
            archived = sumOf { it.archivedCount.toLong() },
            deleted = sumOf { it.deletedCount.toLong() },
            compressed = sumOf { it.compressedCount.toLong() },
            releasedBytes = fold(0L) { total, value -> saturatedAdd(total, value.releasedBytes) }.coerceAtLeast(0L),
            activeDays = filter { it.kind == "SESSION" && it.hasActivity }.map { it.day(zone) }.toHashSet().size,
        )

/**
 * Days other than today and yesterday get a month-day label with no year.
 */
private fun dayLabel(today: LocalDate, day: LocalDate): String =
        when (day) {
            today -> "今天"
            today.minusDays(1) -> "昨天"
            else -> "${day.monthValue}月${day.dayOfMonth}日"
        }

/**
 * Applies the default locale's grouping separators, for example 10000 as "10,000" in many locales.
 */
private fun Long.formatCount(): String = "%,d".format(this)

/**
 * Integer division truncates, so 1.5 GB shows as "1 GB" and 100 * MB shows as "100 MB".
 */
private fun Long.formatSize(): String =
        when {
            this >= GB -> "${this / GB} GB"
            else -> "${this / MB} MB"
        }
