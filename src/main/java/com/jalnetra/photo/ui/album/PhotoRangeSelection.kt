/*
 * Range selection over an ordered URI list that always returns a fresh set and leaves baseline
 * unchanged.
 */
package com.jalnetra.photo.ui.album

/**
 * 在 [baseline] 的副本上，按 [uris] 中 [anchor]–[end] 的连续下标选中或取消选中；
 * 任一下标越界时原样返回 [baseline]。
 */
internal fun selectPhotoRange(
    uris: List<String>,
    baseline: Set<String>,
    anchor: Int,
    end: Int,
    selecting: Boolean,
): Set<String> {
    if (anchor !in uris.indices || end !in uris.indices) return baseline
    val next = baseline.toMutableSet()
    // Direction doesn't matter: anchor 5 and end 2 both cover indices 2 through 5.
    for (i in minOf(anchor, end)..maxOf(anchor, end)) {
        val u = uris[i]
        if (selecting) next.add(u) else next.remove(u)
    }
    return next
}
