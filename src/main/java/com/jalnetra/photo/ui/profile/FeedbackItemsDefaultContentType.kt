package com.jalnetra.photo.ui.profile

// Default content type for list items: none
private object FeedbackItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
