package com.jalnetra.photo.ui.organize.strategies

// Maps a list index to the key of the item at that index.
class ReviewCleanupItemsDefault2(
    private val `$key`: kotlin.jvm.functions.Function1<Any?, Any>,
    private val `$items`: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any> {

    override fun invoke(
        index: Int,
    ) : Any {
        // An index outside items throws; nothing here checks the bounds.
        return this.`$key`(`$items`[index])
    }
}
