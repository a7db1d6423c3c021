package com.jalnetra.photo.domain

/**
 * 当前单次整理流程所属范围（完成后用于展示）。
 *
 * @property albumPath 相簿类整理时为 [OrganizeScope.Folder] 的相对路径。
 */
data class OrganizeContext(
    val type: OrganizeContextType,
    val displayName: String,
    val year: Int? = null,
    val month: Int? = null,
    val albumPath: String? = null,
    val albumName: String? = null,
)
