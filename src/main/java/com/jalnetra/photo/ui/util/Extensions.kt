/*
 * Formatting and UI helpers: byte counts become decimal-unit text, timestamps become anniversary
 * checks or relative-age text in the system zone, clicks lose their ripple, and raw storage totals
 * snap to advertised capacities.
 */
package com.jalnetra.photo.ui.util

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.pow

/** 把字节数格式化为人类可读字符串（按 1000 进制）。
 *  decimals: 小数位数（限制在 0 到 2 之间）。 */
fun formatBytes(v: Long, decimals: Int = 2): String {
    val d = decimals.coerceIn(0, 2)
    // Negative input is clamped to 0, which then prints as the plain integer at index 0.
    val b = v.coerceAtLeast(0)
    val units = arrayOf("", "", "", "", "", "", "")
    var value = b.toDouble()
    var index = 0
    // Divides by 1000 per step and stops at the last of the seven units, so huge values stay in
    // the top unit.
    while (value >= 1000.0 && index < units.lastIndex) {
        value /= 1000.0
        index += 1
    }
    // 四舍五入后会进位到 1000 时，提前换到下一个单位
    if (index > 0 && value >= 1000.0 - 0.5 / 10.0.pow(d) && index < units.lastIndex) {
        value /= 1000.0
        index += 1
    }
    // Below 1000, the raw integer is printed without decimals.
    val number = if (index == 0) b.toString() else String.format(Locale.ROOT, "%.${d}f", value).let { if (d == 0) it else it.trimEnd('0').trimEnd(*charArrayOf()) }
    return "$number ${units[index]}"
}

/** 判断时间戳是否落在往年的今天（同月同日、不同年份）。 */
fun sameDay(time: Long): Boolean {
    val thatDay = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    // A different year is required, so today's own timestamps never match. A February 29 date can
    // only match in a leap year.
    return thatDay.month == today.month && thatDay.dayOfMonth == today.dayOfMonth && thatDay.year != today.year
}

/** 按距今天数返回相对日期描述（按天、按 30 天一月、按 365 天一年）。 */
fun relativeDate(time: Long): String {
    val then = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    // Counts calendar days in the system zone, so a time late yesterday gives 1. Future times give
    // a negative count, which falls into the days < 30 branch.
    val days = ChronoUnit.DAYS.between(then, today)
    return when {
        days == 0L -> ""
        days == 1L -> ""
        days < 30 -> "$days"
        // Months and years are truncated: 45 days gives 1 and 400 days gives 1.
        days < 365 -> "${days / 30}"
        else -> "${days / 365}"
    }
}

/** 去掉涟漪效果的可点击修饰符。 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // composed lets remember run per call site, so one interaction source survives recompositions.
    // Passing indication = null removes the ripple.
    return composed {
        val interactions = remember { MutableInteractionSource() }
        this.clickable(interactionSource = interactions, indication = null, onClick = onClick)
    }
}

/** 把总存储字节数映射成厂商宣传容量（SI 单位，10^9 字节 = 1G），例如 128GB 手机 → 128×10^9。 */
fun advertisedCapacityBytes(totalBytes: Long): Long {
    // Buckets by binary GiB with cut-offs below each nominal size. For example, 128 × 10^9 bytes
    // is about 119.2 GiB, lands in the 75 bucket and returns 128 × 10^9.
    val gib = totalBytes / 1024.0 / 1024.0 / 1024.0
    val gb = when {
        gib >= 1100.0 -> 2000L
        gib >= 550.0 -> 1000L
        gib >= 270.0 -> 512L
        gib >= 140.0 -> 256L
        gib >= 75.0 -> 128L
        gib >= 40.0 -> 64L
        // Under 20 GiB no bucket applies, so the input is returned unchanged.
        gib >= 20.0 -> 32L
        else -> return totalBytes
    }
    return gb * 1_000_000_000L
}
