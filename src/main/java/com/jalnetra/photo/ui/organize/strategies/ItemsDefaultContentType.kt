/*
 * Returns null for every item, so all items share one content type.
 */
package com.jalnetra.photo.ui.organize.strategies

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
