/*
 * Helpers for search captions that flatten whitespace and find each case-insensitive hit of a
 * query.
 */
package com.jalnetra.photo.ui.album

import kotlin.ranges.IntRange

/**
 * Java's \s leaves out the no-break and ideographic spaces, so both are listed.
 */
private val captionWhitespace = Regex("[\\s\\u00A0\\u3000]+")

/** 将换行与多余空白压成单空格，便于方格小字单行展示。 */
internal fun compactSearchCaption(text: String): String = text.replace(captionWhitespace, " ").trim()

/** 在 [text] 中找出 [query] 的所有出现区间（忽略大小写）。 */
internal fun searchCaptionMatchRanges(text: String, query: String): List<IntRange> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    val out = mutableListOf<IntRange>()
    var from = 0
    // Only the query is trimmed, not the text.
    while (from <= text.length - q.length) {
        val i = text.indexOf(q, startIndex = from, ignoreCase = true)
        if (i < 0) break
        out.add(i until i + q.length)
        // Hits don't overlap: "aa" in "aaaa" gives 0..1 and 2..3.
        from = i + q.length
    }
    return out
}
