/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.jalnetra.photo.ui.organize.strategies

internal class BigVideoItemsContentType<T, R>(
    private val contentType: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int): R = contentType(items[index])
}
