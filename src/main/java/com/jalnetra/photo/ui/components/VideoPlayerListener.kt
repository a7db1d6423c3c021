/*
 * Turns ExoPlayer events into Compose state: video size sets the aspect ratio, the first rendered
 * frame sets a flag, playback state drives buffering, duration and position, and errors clear
 * buffering. End of playback runs whichever lambda latestOnPlaybackEnded holds at that moment.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerListener(
  private val videoRatioState: MutableState<Float>,
  private val firstFrameRenderedState: MutableState<Boolean>,
  private val player: ExoPlayer,
  private val bufferingState: MutableState<Boolean>,
  private val durationMsState: MutableState<Long>,
  private val positionMsState: MutableState<Long>,
  private val latestOnPlaybackEnded: State<() -> Unit>,
) : Player.Listener {
  override fun onVideoSizeChanged(videoSize: VideoSize) {
    if (videoSize.width > 0 && videoSize.height > 0) {
      // Width is scaled by the pixel aspect ratio to get the display ratio; 1920x1080 with ratio
      // 1.0 gives about 1.78.
      val reported = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
      // A zero or non-finite result keeps the previous ratio.
      if (reported.isFinite() && reported > 0f) {
        videoRatioState.value = reported
      }
    }
  }

  override fun onRenderedFirstFrame() {
    firstFrameRenderedState.value = true
  }

  override fun onPlaybackStateChanged(state: Int) {
    // IDLE without a player error also counts as buffering. READY and ENDED clear the flag.
    bufferingState.value = state == Player.STATE_BUFFERING ||
      (state == Player.STATE_IDLE && player.playerError == null)
    if (state == Player.STATE_READY) {
      val totalDuration = player.duration
      // An unknown or non-positive duration, such as C.TIME_UNSET, keeps the last known duration.
      if (totalDuration > 0) durationMsState.value = totalDuration
      positionMsState.value = player.currentPosition.coerceAtLeast(0L)
    }
    // Reads the State when the event arrives, so the newest callback runs.
    if (state == Player.STATE_ENDED) latestOnPlaybackEnded.value.invoke()
  }

  override fun onPlayerError(error: PlaybackException) {
    bufferingState.value = false
  }
}
