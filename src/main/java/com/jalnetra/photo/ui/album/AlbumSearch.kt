/*
 * Matches photos against a search word and a set of selected tags, then groups the hits into
 * display sections. matchAlbumSearch checks one photo's tags, recognized text, name and note, and
 * groupAlbumSearch runs it over every source. With selected tags, the results form one combined
 * section (ALL) or one section per tag (ANY), and the search word only narrows them. Without tags,
 * hits are split into tag, note, text and name layers, and a shared set of claimed ids keeps each
 * photo in its highest layer.
 */
package com.jalnetra.photo.ui.album

/**
 * 单张照片对搜索词的匹配结果；搜索词为空或没有任何命中时返回 null。
 */
fun matchAlbumSearch(
    name: String,
    query: String,
    tags: List<String>,
    ocrText: String?,
    note: String? = null,
): AlbumSearchMatch? {
    // Trimming means leading or trailing spaces never affect matching, and the trimmed word is
    // what textSnippet searches for.
    val q = query.trim()
    if (q.isEmpty()) return null
    // Tags match by substring, so the query 海 hits both 海边 and 大海, and both are kept.
    val tagHits = tags.filter { it.contains(q, ignoreCase = true) }
    val snippet = ocrText?.let { textSnippet(it, q) }
    val nameHit = name.contains(q, ignoreCase = true)
    val noteSnippet = note?.let { textSnippet(it, q) }

    val match =
        AlbumSearchMatch(
            matchedTags = tagHits,
            textSnippet = snippet,
            nameMatch = nameHit,
            noteSnippet = noteSnippet,
        )
    // A match with no hit in any field is turned into null here.
    return match.takeIf { it.matched }
}

/** [tags] 是否（忽略大小写）包含 [selected] 中的每一个标签。 */
fun hasAllSelectedTags(tags: List<String>, selected: List<String>): Boolean =
    selected.all { selectedTag -> tags.any { tag -> tag.equals(selectedTag, ignoreCase = true) } }

/**
 * 分层搜索：优先标签 > 备注 > 文字 > 文件名。一张照片只属于所在的最高优先级层。
 *
 * 有 [selectedTags] 时按标签精确命中相册；可再用搜索词过滤。
 *
 * @param checkActive 在开始时及处理每一项前调用，可通过抛异常中断搜索；默认空操作。
 */
fun groupAlbumSearch(
    sources: List<AlbumSearchSource>,
    query: String,
    selectedTags: List<String>,
    matchMode: AlbumTagMatchMode = AlbumTagMatchMode.ALL,
    checkActive: () -> Unit = {},
): List<AlbumSearchSection> {
    checkActive()
    val keywordQuery = query.trim()
    // Tags that differ only in case collapse to their first spelling, which also becomes the
    // section title.
    val tagFilter =
        selectedTags
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy { it.lowercase() }

    if (tagFilter.isNotEmpty()) {
        if (matchMode == AlbumTagMatchMode.ANY) {
            // This builds one section per filter tag, in filter order, so a photo carrying two
            // selected tags appears in both sections.
            return tagFilter.mapNotNull { filterTag ->
                val hits =
                    sources.mapNotNull { source ->
                        checkActive()
                        // The photo's own spelling of the tag is shown, not the filter's.
                        val matchedTag =
                            source.tags.firstOrNull { tag ->
                                tag.equals(filterTag, ignoreCase = true)
                            } ?: return@mapNotNull null
                        val match =
                            if (keywordQuery.isEmpty()) {
                                AlbumSearchMatch(
                                    matchedTags = listOf(matchedTag),
                                    textSnippet = null,
                                    nameMatch = false,
                                )
                            } else {
                                // With a keyword, the photo must also match it somewhere, and the
                                // match shown is the keyword match rather than the selected tag.
                                matchAlbumSearch(
                                    name = source.name,
                                    query = keywordQuery,
                                    tags = source.tags,
                                    ocrText = source.ocrText,
                                    note = source.note,
                                )
                            }
                                ?: return@mapNotNull null
                        AlbumSearchHit(source.id, match)
                    }
                if (hits.isEmpty()) null else AlbumSearchSection(filterTag, AlbumSearchSectionKind.TAG, hits)
            }
        }
        val filterHits =
            sources.mapNotNull { source ->
                checkActive()
                // In ALL mode every selected tag must be present, which is why the first() lookup
                // below cannot throw.
                if (!hasAllSelectedTags(source.tags, tagFilter)) return@mapNotNull null
                val matchedForDisplay =
                    tagFilter.map { selected ->
                        source.tags.first { tag -> tag.equals(selected, ignoreCase = true) }
                    }
                val match =
                    if (keywordQuery.isEmpty()) {
                        AlbumSearchMatch(matchedForDisplay, null, false)
                    } else {
                        matchAlbumSearch(
                            name = source.name,
                            query = keywordQuery,
                            tags = source.tags,
                            ocrText = source.ocrText,
                            note = source.note,
                        )
                    } ?: return@mapNotNull null
                AlbumSearchHit(source.id, match)
            }
        if (filterHits.isEmpty()) return emptyList()
        return listOf(
            AlbumSearchSection(
                title = tagFilter.joinToString("、"),
                kind = AlbumSearchSectionKind.TAG,
                hits = filterHits,
            ),
        )
    }

    // Without tags, an empty keyword yields nothing rather than listing every photo.
    if (keywordQuery.isEmpty()) return emptyList()

    // 先收集所有匹配，避免重复扫描
    val matches = mutableListOf<Pair<AlbumSearchSource, AlbumSearchMatch>>()
    for (source in sources) {
        checkActive()
        val match =
            matchAlbumSearch(
                name = source.name,
                query = keywordQuery,
                tags = source.tags,
                ocrText = source.ocrText,
                note = source.note,
            ) ?: continue
        matches.add(source to match)
    }

    val sections = mutableListOf<AlbumSearchSection>()
    // These are ids already placed in a higher layer, and each later layer skips them.
    val claimedIds = mutableSetOf<String>()

    // 1. 标签
    val tagGroups = mutableMapOf<String, MutableList<AlbumSearchHit>>()
    for ((source, match) in matches) {
        checkActive()
        // A photo with several matching tags is added to each of their sections; the keys are
        // case-sensitive, so Beach and beach form separate sections.
        for (tag in match.matchedTags) {
            tagGroups.getOrPut(tag) { mutableListOf() }.add(AlbumSearchHit(source.id, match))
            claimedIds.add(source.id)
        }
    }
    // Tag sections keep the order in which each tag was first seen, because mutableMapOf preserves
    // insertion order.
    for ((tag, tagHits) in tagGroups) {
        checkActive()
        sections += AlbumSearchSection(
            title = tag,
            kind = AlbumSearchSectionKind.TAG,
            hits = tagHits,
        )
    }

    // 2. 备注
    val noteHits =
        matches.mapNotNull { (source, match) ->
            checkActive()
            // A photo whose note and text both hit lands only in the note section, because notes
            // are checked first.
            if (match.noteSnippet != null && source.id !in claimedIds) {
                claimedIds.add(source.id)
                AlbumSearchHit(source.id, match)
            } else {
                null
            }
        }
    if (noteHits.isNotEmpty()) {
        sections += AlbumSearchSection("备注", AlbumSearchSectionKind.NOTE, noteHits)
    }

    // 3. 文字
    val textHits =
        matches.mapNotNull { (source, match) ->
            checkActive()
            if (match.textSnippet != null && source.id !in claimedIds) {
                claimedIds.add(source.id)
                AlbumSearchHit(source.id, match)
            } else {
                null
            }
        }
    if (textHits.isNotEmpty()) {
        sections += AlbumSearchSection("文字", AlbumSearchSectionKind.TEXT, textHits)
    }

    // 4. 文件名
    val nameHits =
        matches.mapNotNull { (source, match) ->
            checkActive()
            // Name is the last layer, so claimed ids need no further update.
            if (match.nameMatch && source.id !in claimedIds) {
                AlbumSearchHit(source.id, match)
            } else {
                null
            }
        }
    if (nameHits.isNotEmpty()) {
        sections += AlbumSearchSection("文件名", AlbumSearchSectionKind.NAME, nameHits)
    }

    return sections
}

/** 当前搜索词在 [text] 中出现位置附近的展示片段（从命中位置前 8 字开始，最多 40 字）。 */
fun textSnippet(text: String, query: String): String? {
    val index = text.indexOf(query, ignoreCase = true)
    if (index < 0) return null
    // For example, a hit at index 20 gives start 12 and returns characters 12 to 51, while a hit
    // at index 3 starts at 0.
    val start = (index - 8).coerceAtLeast(0)
    return text.substring(start).take(40)
}
