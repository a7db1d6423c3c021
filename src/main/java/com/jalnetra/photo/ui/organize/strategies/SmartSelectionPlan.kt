package com.jalnetra.photo.ui.organize.strategies

/** 智能多选结果：按组列出待删 URI、去重后的全部待删 URI 及估算字节数。 */
internal data class SmartSelectionPlan(
    val deletesByGroup: Map<String, Set<String>> = emptyMap(),
    val deleteUris: Set<String> = emptySet(),
    val estimatedBytes: Long = 0L,
) { val groupCount: Int get() = deletesByGroup.size }
