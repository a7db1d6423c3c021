/*
 * Builds the completion screen state for one organize session. A scope is first turned into an
 * OrganizeContext. The context and the session's per-item results then pass through
 * organizeCompletionUiState, which counts the results and calls the title, subtitle, button and
 * hint helpers. The helpers are pure and share no state.
 */
package com.jalnetra.photo.domain

/**
 * A Month scope becomes DATE with both year and month, and a Folder scope becomes ALBUM with its
 * path and label. Every other scope keeps only its label as an OTHER context.
 */
fun OrganizeScope.toOrganizeContext(): OrganizeContext = when (this) {
    is OrganizeScope.Month -> OrganizeContext(
        type = OrganizeContextType.DATE,
        displayName = "${year}年${month}月",
        year = year,
        month = month,
    )
    is OrganizeScope.Folder -> OrganizeContext(
        type = OrganizeContextType.ALBUM,
        displayName = label,
        albumPath = relativePath,
        albumName = label,
    )
    else -> OrganizeContext(
        type = OrganizeContextType.OTHER,
        displayName = label,
    )
}

fun organizeCompletionTitle(context: OrganizeContext, currentYear: Int): String {
    return when (context.type) {
        OrganizeContextType.DATE -> {
            // A missing month renders as 0 rather than failing.
            val month = context.month ?: 0
            val year = context.year
            // The year is prefixed only when it is known and differs from currentYear. Otherwise
            // the title shows just the month.
            if (year != null && year != currentYear) {
                "${year}年${month}月已整理完成"
            } else {
                "${month}月已整理完成"
            }
        }
        OrganizeContextType.ALBUM -> "${context.albumName ?: context.displayName} 已整理完成"
        // A blank display name falls back to the generic completion title.
        OrganizeContextType.OTHER -> context.displayName.takeIf { it.isNotBlank() }?.let { "$it 已整理完成" } ?: "整理完成"
    }
}

fun organizeCompletionSubtitle(type: OrganizeContextType): String = when (type) {
    OrganizeContextType.DATE -> "该月份的所有项目已处理完毕"
    OrganizeContextType.ALBUM -> "该相簿的所有项目已处理完毕"
    OrganizeContextType.OTHER -> "所有项目已处理完毕"
}

fun organizeCompletionHint(
    pendingDeleteCount: Int,
    recycleBinEnabled: Boolean,
): String? {
    // No hint appears unless something was removed. The flag decides whether the hint points to
    // the app's recycle bin or to the system's recently deleted.
    if (pendingDeleteCount <= 0) return null
    return if (recycleBinEnabled) {
        "可去应用的回收站进一步释放空间"
    } else {
        "可去系统相册的最近删除进一步释放空间"
    }
}

fun organizeCompletionPrimaryButton(type: OrganizeContextType): String = when (type) {
    OrganizeContextType.DATE -> "返回相册"
    OrganizeContextType.ALBUM -> "返回相簿"
    OrganizeContextType.OTHER -> "返回"
}

fun organizeCompletionUiState(
    context: OrganizeContext,
    sessionItems: List<MediaItem>,
    statuses: Map<String, OrganizeStatus>,
    deletedUris: Set<String>,
    recycleBinEnabled: Boolean,
    actuallyReleasedBytes: Long = 0L,
    currentYear: Int,
): OrganizeCompletionUiState {
    val sessionUris = sessionItems.map { it.uri.toString() }
    // Negative sizes are clamped to 0. With duplicate URIs, associate keeps the last item's size.
    val sizeByUri = sessionItems.associate { it.uri.toString() to it.size.coerceAtLeast(0L) }
    return organizeCompletionUiState(
        context = context,
        sessionUris = sessionUris,
        sizeByUri = sizeByUri,
        statuses = statuses,
        deletedUris = deletedUris,
        recycleBinEnabled = recycleBinEnabled,
        actuallyReleasedBytes = actuallyReleasedBytes,
        currentYear = currentYear,
    )
}

fun organizeCompletionUiState(
    context: OrganizeContext,
    sessionUris: List<String>,
    sizeByUri: Map<String, Long>,
    statuses: Map<String, OrganizeStatus>,
    deletedUris: Set<String>,
    recycleBinEnabled: Boolean,
    actuallyReleasedBytes: Long = 0L,
    currentYear: Int,
): OrganizeCompletionUiState {
    // organizedCount counts duplicate URIs each time, while removedUris below is deduplicated.
    val organizedCount = sessionUris.size
    val archivedCount = sessionUris.count { statuses[it] == OrganizeStatus.ALBUM }
    // An item counts as removed if its status is DELETE or its URI is in deletedUris. For example,
    // URIs a(DELETE), b(ALBUM, also in deletedUris), c(ALBUM) give 2 removed and 2 archived, since
    // b counts in both.
    val removedUris = sessionUris.filter { uri ->
        statuses[uri] == OrganizeStatus.DELETE || uri in deletedUris
    }.toSet()
    // URIs without a known size add 0 to the estimate.
    val estimatedReleasableBytes = removedUris.sumOf { sizeByUri[it] ?: 0L }
    // Each removed item counts as trashed or as deleted, never both, so pendingDeleteCount always
    // equals removedUris.size.
    val trashedCount = if (recycleBinEnabled) removedUris.size else 0
    val deletedCount = if (recycleBinEnabled) 0 else removedUris.size
    val pendingDeleteCount = trashedCount + deletedCount

    return OrganizeCompletionUiState(
        contextType = context.type,
        contextDisplayName = context.displayName,
        title = organizeCompletionTitle(context, currentYear),
        subtitle = organizeCompletionSubtitle(context.type),
        organizedCount = organizedCount,
        archivedCount = archivedCount,
        trashedCount = trashedCount,
        deletedCount = deletedCount,
        estimatedReleasableBytes = estimatedReleasableBytes,
        actuallyReleasedBytes = actuallyReleasedBytes.coerceAtLeast(0L),
        recycleBinEnabled = recycleBinEnabled,
        showRecycleBinAction = recycleBinEnabled && trashedCount > 0,
        primaryButtonText = organizeCompletionPrimaryButton(context.type),
        hint = organizeCompletionHint(pendingDeleteCount, recycleBinEnabled),
    )
}
