/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.jalnetra.photo.ui.profile

private class FeedbackItemsContentType<T>(
    private val typeProvider: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeProvider(items[index])
}
