/*
 * Coalesces pending key-value writes, so a later change to a key replaces the earlier one until
 * the buffer is drained. Every method is synchronized on the instance. retry puts a failed batch
 * back without overwriting newer values.
 */
package com.jalnetra.photo.ui.organize.strategies

/** 已操作但尚未持久化的轻量写入合并缓冲。 */
class ReviewPendingWrites {
    private val values = LinkedHashMap<String, Any?>()

    @Synchronized
    fun putAll(changes: Map<String, Any?>) {
        values.putAll(changes)
    }

    @Synchronized
    fun drain(): Map<String, Any?> {
        // Copy before clearing so that the returned map keeps its entries.
        val snapshot = values.toMap()
        values.clear()
        return snapshot
    }

    @Synchronized
    fun size(): Int = values.size

    /** 写入失败时恢复，但不能覆盖后续更新的同键选择。 */
    @Synchronized
    fun retry(failed: Map<String, Any?>) {
        failed.forEach { (key, value) ->
            if (!values.containsKey(key)) {
                values[key] = value
            }
        }
    }
}
