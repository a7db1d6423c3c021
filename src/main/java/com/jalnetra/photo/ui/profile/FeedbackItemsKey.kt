/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.jalnetra.photo.ui.profile

private class FeedbackItemsKey<T>(
    private val keyProvider: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyProvider(items[index])
}
