/*
 * Handles a tap on a photo tile. The tap is ignored when drag selection has claimed the gesture or
 * a pinch is in progress. In multi-select mode it toggles the photo's selection, and otherwise it
 * records the uri for focus and opens preview.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaItem

/**
 * 大小相册图片项的点击逻辑。拖动框选已接管本次手势或正在捏合时忽略点击。
 */
internal class SizeAlbumItemClick(
    private val checked: Boolean,
    private val uri: String,
    private val onPreview: (photos: List<MediaItem>, index: Int) -> Unit,
    private val photos: List<MediaItem>,
    private val index: Int,
    private val dragSelectionClaimed: MutableState<Boolean>,
    private val pinching: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val pendingFocusUri: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        if (dragSelectionClaimed.value || pinching.value) return
        // checked is fixed at construction, so the toggle direction follows the state when this
        // object was built, not the selection at tap time.
        if (selecting.value) {
            // 多选模式下：点击切换选中状态，已选则移除，未选则加入。
            selected.value = if (checked) selected.value - uri else selected.value + uri
        } else {
            // 记录目标图片并打开预览。
            pendingFocusUri.value = uri
            // The list and index are passed through unchanged.
            onPreview(photos, index)
        }
    }
}
