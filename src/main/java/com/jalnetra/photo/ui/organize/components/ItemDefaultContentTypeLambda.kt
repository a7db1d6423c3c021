/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.jalnetra.photo.ui.organize.components

private object ItemDefaultContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
