/*
 * The app's top-level tabs, each with the Chinese label shown for it.
 */
package com.jalnetra.photo.ui.components

enum class Tab(val label: String) {
    HOME("首页"),
    ALBUM("相册"),
    VIDEO("视频"),
    MINE("我的"),
}
