/*
 * Ignores its argument and returns null for every input.
 */
package com.jalnetra.photo.ui.organize.components

private object QuickBrowseNoKey : (Any?) -> Any? {
    override operator fun invoke(p1: Any?) = null
}
