/*
 * Supplies accessibility semantics for a photo tile. It reports the selected state only during
 * multi-select and exposes a labelled long-click action that adds the photo and enters
 * multi-select.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected

/**
 * 大小相册图片项语义：朗读时明确告知当前选择状态，并把"长按"动作暴露给无障碍服务。
 *
 * [SemanticsPropertyReceiver.selected] 仅在多选模式下指定。
 */
internal class SizeAlbumItemSemantics(
    private val checked: Boolean,
    private val selecting: MutableState<Boolean>,
    private val uri: String,
    private val selected: MutableState<Set<String>>,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Outside multi-select the property stays unset, so no selection state is announced.
        if (selecting.value) semantics.selected = checked
        // A new action object is created on every semantics pass.
        semantics.onLongClick(
            label = "进入多选",
            action = SizeAlbumLongClickAction(uri, selected, selecting),
        )
    }
}
