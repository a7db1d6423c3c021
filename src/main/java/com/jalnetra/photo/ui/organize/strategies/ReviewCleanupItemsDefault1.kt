package com.jalnetra.photo.ui.organize.strategies

// Default content type for the review-group list: every item has none.
object ReviewCleanupItemsDefault1 : kotlin.jvm.functions.Function1<Any?, Nothing?> {

    override fun invoke(
        @org.jetbrains.annotations.Nullable item: Any?,
    ) : Nothing? {
        // Returning null puts every item under one shared content type.
        return null
    }
}
