/*
 * Indexes items by a 64-bit hash so that `query` can return every stored item within a Hamming
 * radius without scanning all of them. `add` appends the item and its hash to index-aligned
 * arrays, pushes the index onto one bucket chain per 16-bit band, and records it in a
 * per-exact-hash list. `query` either returns a prefix of that exact list, or walks the chains of
 * every bucket key within the per-band sub-radius, checking each index once per query.
 */
package com.jalnetra.photo.data.similarity

/**
 * 基于 64bit 汉明哈希的多索引分桶索引，用于候选生成。
 *
 * 64bit 哈希拆成 4 段 × 16bit。由抽屉原理：两个哈希汉明距离 ≤ d 时，
 * 至少有一段的距离 ≤ floor(d/4)。因此对每段列举所有"距离 ≤ floor(d/4)"的掩码去探测桶，
 * 即可找出全部距离 ≤ d 的条目，不会漏召回。
 *
 * 设计要点：
 * - 每段一张 2^16 项的桶头表，桶内条目以链表数组串联。
 * - 存储与链表节点均为紧凑数组。
 * - 探测端用版本戳去重，避免同一候选被重复评估。
 * - 掩码按 popcount 递增排序，并按子半径缓存。
 */
class HammingIndex<T>(private val hashOf: (T) -> Long) {
    private val items = ArrayList<T>()
    /**
     * Index-aligned with `items`; its capacity may be larger than `size`, and only slots below
     * `size` are meaningful.
     */
    private var hashes = LongArray(INITIAL_CAPACITY)
    // bandHeads[s][key]：第 s 段(16bit) key 值的最近插入索引；bandNext[s][idx]：同桶链表
    private val bandHeads = Array(BANDS) { IntArray(1 shl 16) { NONE } }
    private val bandNext = Array(BANDS) { IntArray(INITIAL_CAPACITY) }
    // 精确哈希命中的候选（用于爆款上限保护）
    private val exactFirst = HashMap<Long, IntList>()

    /**
     * `marks[i] == queryStamp` means index i was already checked in the current query, so the
     * array never needs clearing between queries.
     */
    private var marks = IntArray(INITIAL_CAPACITY)
    private var queryStamp = 0

    val size: Int get() = items.size

    fun add(item: T) {
        val index = items.size
        // Must run before the writes below so that `hashes`, `marks` and `bandNext` all have room
        // for slot `index`.
        ensureCapacity(index + 1)
        val hash = hashOf(item)
        items += item
        hashes[index] = hash
        for (band in 0 until BANDS) {
            val key = segment(hash, band)
            // This prepends to the chain, so each bucket lists the newest index first.
            bandNext[band][index] = bandHeads[band][key]
            bandHeads[band][key] = index
        }
        // Indices are appended in insertion order, so the exact-hash prefix returned by `query`
        // holds the oldest matching items.
        exactFirst.getOrPut(hash) { IntList() }.add(index)
    }

    /**
     * 返回与 [hash] 汉明距离 ≤ [radius] 的已入库条目。
     *
     * @param exactMatchLimit 完全相同哈希的条目达到此数量时，直接返回其中前
     *   [exactMatchLimit] 个，不再做分段探测。
     */
    fun query(hash: Long, radius: Int, exactMatchLimit: Int): List<T> {
        val exact = exactFirst[hash]
        if (exact != null && exact.size >= exactMatchLimit) {
            // 取前 [exactMatchLimit] 个相同哈希的条目，用于速度保护
            val results = ArrayList<T>(exactMatchLimit)
            for (k in 0 until exactMatchLimit) results += items[exact[k]]
            return results
        }

        val results = ArrayList<T>()
        val stamp = ++queryStamp
        // Example: radius 10 gives subRadius 2. Four bands whose distances sum to 10 must have one
        // band at 2 or less, so probing 1+16+120 = 137 masks per band finds every match.
        val subRadius = radius / BANDS
        val masks = probeMasks(subRadius)

        for (band in 0 until BANDS) {
            val key = segment(hash, band)
            for (mask in masks) {
                var index = bandHeads[band][mask xor key]
                while (index != NONE) {
                    if (marks[index] != stamp) {
                        marks[index] = stamp
                        // A close band only makes the index a candidate, so the full 64-bit
                        // distance is still checked against `radius`.
                        if (java.lang.Long.bitCount(hashes[index] xor hash) <= radius) {
                            results += items[index]
                        }
                    }
                    // The chain is followed even for indices already marked, because later nodes
                    // may still be new.
                    index = bandNext[band][index]
                }
            }
        }
        return results
    }

    /**
     * Band 0 is the lowest 16 bits of the hash and band 3 is the highest.
     */
    private fun segment(hash: Long, band: Int): Int =
        (hash ushr (band * BAND_BITS)).toInt() and BAND_MASK

    private fun ensureCapacity(needed: Int) {
        if (needed <= hashes.size) return
        val newCapacity = maxOf(needed, hashes.size * 2)
        hashes = hashes.copyOf(newCapacity)
        marks = marks.copyOf(newCapacity)
        for (band in 0 until BANDS) {
            // Only the per-index arrays grow; `bandHeads` stays at 65536 keys per band.
            bandNext[band] = bandNext[band].copyOf(newCapacity)
        }
    }

    private class IntList {
        private var values = IntArray(2)
        var size = 0
            private set

        fun add(value: Int) {
            if (size == values.size) values = values.copyOf(size * 2)
            values[size++] = value
        }

        operator fun get(index: Int): Int = values[index]
    }

    companion object {
        private const val BANDS = 4
        private const val BAND_BITS = 16
        private const val BAND_MASK = (1 shl BAND_BITS) - 1
        private const val NONE = -1
        private const val INITIAL_CAPACITY = 1024
        /**
         * This cache is shared by every index instance, which is why `probeMasks` locks it.
         */
        private val probeMaskCache = HashMap<Int, IntArray>()

        // 预计算"低 BAND_BITS 位内的所有掩码，按 popcount 递增排序"，按请求的子半径缓存
        internal fun probeMasks(subRadius: Int): IntArray = synchronized(probeMaskCache) {
            // A negative sub-radius probes only the exact key. A sub-radius above 16 collapses to
            // 16, which means all 65536 masks.
            val cappedRadius = subRadius.coerceIn(0, BAND_BITS)
            probeMaskCache.getOrPut(cappedRadius) {
                val masks = ArrayList<Int>()
                for (value in 0 until (1 shl BAND_BITS)) {
                    if (Integer.bitCount(value) <= cappedRadius) masks += value
                }
                // The sort is stable and by popcount, so mask 0 (the query's own bucket) comes
                // first.
                if (masks.size > 1) masks.sortBy { Integer.bitCount(it) }
                masks.toIntArray()
            }
        }
    }
}
