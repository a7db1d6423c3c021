package com.jalnetra.photo.ui.organize.strategies

/** 智能多选的输入分组；[keepUri] 为该组要保留的照片。 */
internal data class SmartGroup(val key: String, val photos: List<SmartPhoto>, val keepUri: String)
