/*
 * Long-press action that adds the uri to the selection and turns on multi-select mode.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

/** 长按进入多选：把该项加入选中集合。 */
internal class SizeAlbumLongClickAction(
    private val uri: String,
    private val selected: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
) : () -> Boolean {

    override fun invoke(): Boolean {
        // Set addition leaves the selection unchanged if the uri is already present.
        selected.value = selected.value + uri
        selecting.value = true
        // Returning true reports the action as handled.
        return true
    }
}
