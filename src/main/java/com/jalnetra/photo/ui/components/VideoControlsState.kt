/*
 * Holds the Compose state shared by video controls: position, duration, slider drag status and
 * value, and whether the controls are active. It also holds seek, fullscreen and seek-interaction
 * callbacks, which can be replaced and do nothing by default.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 视频控制条状态。
 */
class VideoControlsState {
    internal val position = mutableStateOf(0L) // 当前播放位置
    internal val duration = mutableStateOf(0L) // 总时长
    internal val dragging = mutableStateOf(false) // 是否正在拖动滑杆

    // 拖动中的位置
    internal var dragPosition by mutableStateOf(0L)

    // 控制条是否处于活动状态
    internal var active by mutableStateOf(false)

    // 回调，默认为空操作
    internal var seek: (Long) -> Unit = {}
    internal var fullscreen: () -> Unit = {}
    internal var seekInteraction: (Boolean) -> Unit = {}
}
