package com.jalnetra.photo.ui.organize.strategies

// Maps a list index to the content type of the item at that index.
class ReviewCleanupItemsDefault3(
    private val `$contentType`: kotlin.jvm.functions.Function1<Any?, Any?>,
    private val `$items`: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(
        index: Int,
    ) : Any? {
        // Unlike the key, the content type may be null; an out-of-range index throws.
        return this.`$contentType`(`$items`[index])
    }
}
