/*
 * Counts connected components among excluded pairs using union-find, with path compression in
 * `find`. For example, (a, b), (b, c), (d, e) gives 2, and an empty collection gives 0.
 */
package com.jalnetra.photo.data.similarity

/** 统计「不重复」标记对经传递闭包后的连通分量数。 */
object SimilarityExclusionGroups {
    fun count(pairs: Collection<Pair<String, String>>): Int {
        if (pairs.isEmpty()) return 0
        val parent = HashMap<String, String>()
        // Unseen values become their own root on first lookup, and each visited node is repointed
        // to the root.
        fun find(value: String): String {
            val p = parent.getOrPut(value) { value }
            if (p != value) {
                val root = find(p)
                parent[value] = root
                return root
            }
            return value
        }
        for ((left, right) in pairs) {
            val rootLeft = find(left)
            val rootRight = find(right)
            if (rootLeft != rootRight) parent[rootRight] = rootLeft
        }
        // Calling `find` again on every key gives final roots even for nodes whose parent was
        // merged after they were visited.
        return parent.keys.map { find(it) }.toHashSet().size
    }
}
