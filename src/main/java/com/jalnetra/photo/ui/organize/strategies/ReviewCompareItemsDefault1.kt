package com.jalnetra.photo.ui.organize.strategies

// Default content type for the compare list: every item has none.
object ReviewCompareItemsDefault1 : kotlin.jvm.functions.Function1<Any?, Nothing?> {

    override fun invoke(
        @org.jetbrains.annotations.Nullable item: Any?,
    ) : Nothing? {
        // Null gives every compare item the same shared content type.
        return null
    }
}
