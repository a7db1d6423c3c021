package com.jalnetra.photo.domain

/**
 * 单次整理会话结束后的完成页展示态。
 */
data class OrganizeCompletionUiState(
    val contextType: OrganizeContextType,
    val contextDisplayName: String,
    val title: String,
    val subtitle: String,
    val organizedCount: Int,
    val archivedCount: Int,
    val trashedCount: Int,
    val deletedCount: Int,
    /** 会话内已移入回收站/删除项的原始字节数总计（预估）。 */
    val estimatedReleasableBytes: Long,
    /** 实际释放的空间字节数。 */
    val actuallyReleasedBytes: Long,
    val recycleBinEnabled: Boolean,
    val showRecycleBinAction: Boolean,
    val primaryButtonText: String,
    val hint: String?,
)
