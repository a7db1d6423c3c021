/*
 * Actions that a swipe direction or a tap can be bound to.
 */
package com.jalnetra.photo.ui.organize.strategies

/**
 * 手势可绑定的动作类型。
 * - `NONE`：该方向无操作
 */
enum class GestureAction {
    KEEP,
    DELETE,
    ENTER_PREVIEW,
    CATEGORIZE,
    OVERVIEW,
    NONE,
}
