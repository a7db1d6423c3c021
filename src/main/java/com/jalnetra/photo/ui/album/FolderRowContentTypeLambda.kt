/*
 * Gives every list index a null content type, but still reads the list, so an out-of-range index
 * throws.
 */
package com.jalnetra.photo.ui.album

private class FolderRowContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // 不区分内容类型，只做下标访问
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
