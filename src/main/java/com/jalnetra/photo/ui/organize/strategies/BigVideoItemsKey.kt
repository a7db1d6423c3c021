/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.jalnetra.photo.ui.organize.strategies

internal class BigVideoItemsKey<T, R>(
    private val key: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int): R = key(items[index])
}
