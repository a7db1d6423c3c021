package com.jalnetra.photo.ui.album

/** 一次请求的搜索结果；indexById 记录每个 id 在 orderedIds 中的序号。 */
data class AlbumSearchResults(
    val request: AlbumSearchRequest,
    val sections: List<AlbumSearchSection>,
    val orderedIds: List<String>,
    val indexById: Map<String, Int>
)
