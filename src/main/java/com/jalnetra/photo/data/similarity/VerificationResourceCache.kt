/*
 * Keeps string-keyed values with reference counts, so each acquire should be matched by a release
 * for the same key. acquire takes the key's stripe lock and then the cache monitor to find or
 * insert an entry. release decrements the count and trims. clear disposes every value and requires
 * that no references remain.
 */
package com.jalnetra.photo.data.similarity

/**
 * 识别验证阶段共用的引用计数缓存。
 *
 * 按 key 分片加锁做 single-flight，同一 key 并发请求只加载一次，不同 key 互不阻塞。
 * 仍有引用的条目不会被淘汰，也不会被 dispose。
 */
internal class VerificationResourceCache<T : Any>(
    private val capacity: Int,
    private val dispose: (T) -> Unit,
) {
    /**
     * Access order (the third argument true) makes iteration start at the least recently acquired
     * entry, which trim evicts first.
     */
    private val entries = LinkedHashMap<String, Entry<T>>(16, 0.75f, true)
    private val loadLocks = Array(32) { Any() }

    var hits: Long = 0
        private set
    var loads: Long = 0
        private set

    fun acquire(key: String, loader: () -> T): T {
        // Masking the sign bit keeps the index non-negative: hashCode -5 becomes 2147483643, which
        // is stripe 27.
        synchronized(loadLocks[(key.hashCode() and Int.MAX_VALUE) % loadLocks.size]) {
            synchronized(this) {
                entries[key]?.let { entry ->
                    entry.references += 1
                    hits += 1
                    return entry.value
                }
            }

            // The loader runs holding only the stripe lock, so a slow load doesn't block lookups
            // on other stripes.
            val loaded = loader()
            synchronized(this) {
                loads += 1
                entries[key] = Entry(loaded, references = 1)
                trim()
            }
            return loaded
        }
    }

    @Synchronized
    fun release(key: String) {
        entries[key]?.let { entry ->
            check(entry.references > 0)
            entry.references -= 1
        }
        trim()
    }

    @Synchronized
    fun clear() {
        check(entries.values.all { it.references == 0 })
        entries.values.forEach { dispose(it.value) }
        entries.clear()
    }

    /** 超出容量时按访问顺序淘汰无引用的条目；全部被引用时停止。 */
    private fun trim() {
        while (entries.size > capacity) {
            val target = entries.entries.firstOrNull { it.value.references == 0 } ?: return
            entries.remove(target.key)
            dispose(target.value.value)
        }
    }

    private data class Entry<T>(
        val value: T,
        var references: Int = 0,
    )
}
