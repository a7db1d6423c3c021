/*
 * Holds the action bound to each swipe direction and to a tap, with defaults that Default and
 * VideoDefault reuse, plus a parser for stored action names.
 */
package com.jalnetra.photo.ui.organize.strategies

/**
 * 手势配置。
 *
 * 每个方向（左/右/上/下）与轻触各绑定一个动作。
 *
 * **默认**：
 * - 左滑：DELETE
 * - 右滑：KEEP
 * - 上滑：OVERVIEW
 * - 下滑：CATEGORIZE
 * - 轻触：ENTER_PREVIEW
 */
data class GestureConfig(
    val leftSwipe: GestureAction = GestureAction.DELETE,
    val rightSwipe: GestureAction = GestureAction.KEEP,
    val upSwipe: GestureAction = GestureAction.OVERVIEW,
    val downSwipe: GestureAction = GestureAction.CATEGORIZE,
    val tap: GestureAction = GestureAction.ENTER_PREVIEW,
) {
    companion object {
        /** 默认映射：左删除、右保留、上总览、下归纳。 */
        val Default: GestureConfig =
            GestureConfig(upSwipe = GestureAction.OVERVIEW, downSwipe = GestureAction.CATEGORIZE)

        /** 视频默认映射，与 Default 相同。 */
        val VideoDefault: GestureConfig = Default

        /**
         * Tap is not read from storage, so it stays ENTER_PREVIEW.
         */
        fun fromStorage(left: String, right: String, up: String, down: String): GestureConfig =
            GestureConfig(parseAction(left, GestureAction.DELETE), parseAction(right, GestureAction.KEEP), parseAction(up, GestureAction.OVERVIEW), parseAction(down, GestureAction.CATEGORIZE))

        /**
         * Names must match an enum constant exactly; otherwise valueOf throws and the direction's
         * default is used, so "delete" stored for up yields OVERVIEW.
         */
        private fun parseAction(value: String, fallback: GestureAction) = runCatching { GestureAction.valueOf(value) }.getOrDefault(fallback)
    }
}
