/*
 * Gives each GestureAction its display text; the exhaustive when needs a new branch whenever an
 * action is added.
 */
@file:JvmName("GestureConfigKt")

package com.jalnetra.photo.ui.organize.strategies

/** 动作的显示文案。 */
fun gestureLabel(action: GestureAction): String = when (action) {
    GestureAction.DELETE -> "删除"
    GestureAction.KEEP -> "保留"
    GestureAction.ENTER_PREVIEW -> "预览"
    GestureAction.CATEGORIZE -> "归纳"
    GestureAction.OVERVIEW -> "总览"
    GestureAction.NONE -> "无操作"
}
