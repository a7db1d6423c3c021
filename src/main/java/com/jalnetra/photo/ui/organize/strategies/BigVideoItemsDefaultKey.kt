/*
 * Key function that ignores its argument and always returns null.
 */
package com.jalnetra.photo.ui.organize.strategies

internal object BigVideoItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
