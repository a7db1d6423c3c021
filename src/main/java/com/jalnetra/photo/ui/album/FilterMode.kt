package com.jalnetra.photo.ui.album

/** 筛选分组方式。 */
internal enum class FilterMode(val label: String) { DATE("按日期"), SIZE("按大小"), ALBUM("按相簿") }
