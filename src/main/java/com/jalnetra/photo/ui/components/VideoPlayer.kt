/*
 * Builds the app's Media3 video player and the Compose UI around it: a player factory with small
 * buffers and error logging, an inline player composable, and a custom seek bar with time labels.
 * VideoPlayer keeps one ExoPlayer per context and loads the uri into it. It mirrors player events
 * into Compose state, which drives aspect-ratio layout, a fading thumbnail cover, a buffering
 * spinner and a pause badge. Position, duration and drag state live in a VideoControlsState:
 * VideoPlayer fills it and wires its seek and fullscreen callbacks, while VideoPlaybackControls
 * reads it and writes drags back. Fullscreen hands playback to FullscreenVideoActivity through
 * intent extras and resumes from the position it returns.
 */
package com.jalnetra.photo.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.LayoutInflater
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.R
import com.jalnetra.photo.data.diagnostics.PlaybackFileDiagnostics
import com.jalnetra.photo.ui.theme.LocalAppAccent
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 统一创建 App 内视频播放器。
 */
fun createAppExoPlayer(context: Context): ExoPlayer {
    // Every player built here uses the load control below and carries an error listener. On a
    // playback failure the listener makes a fresh action id, queues a file probe for the current
    // item's uri under that id, and logs position, buffered duration, duration and the error's
    // code, cause class and messages with the same id, so the log entry and the probe can be
    // matched.
    val player = ExoPlayer.Builder(context)
        .setLoadControl(createAppVideoLoadControl())
        .build()
    player.addListener(object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            val item = player.currentMediaItem
            // uri is null when no item is loaded or the item has no local configuration; the probe
            // then receives null and the media key is logged as null.
            val uri = item?.localConfiguration?.uri
            val actionId = AppLogger.newActionId("playback")
            val fileProbe = PlaybackFileDiagnostics.enqueue(
                context = context,
                uri = uri,
                actionId = actionId,
            )
            AppLogger.event(
                tag = "VideoPlayer",
                action = "playback",
                status = "failure",
                actionId = actionId,
                details = mapOf(
                    "media" to uri?.let(AppLogger::mediaKey),
                    "fileProbe" to fileProbe,
                    "positionMs" to player.currentPosition,
                    "bufferedDurationMs" to player.totalBufferedDuration,
                    "durationMs" to player.duration,
                    "errorCode" to error.errorCodeName,
                    "cause" to error.cause?.javaClass?.simpleName,
                    "message" to error.message,
                    "causeMessage" to error.cause?.message,
                ),
            )
        }
    })
    return player
}

/**
 * Keeps the buffer small. In DefaultLoadControl's argument order the values are a 1,500 ms minimum
 * and 5,000 ms maximum buffer, 300 ms buffered before playback starts and 800 ms before it resumes
 * after a rebuffer. The byte target is 4 shl 20 = 4,194,304 bytes, and prioritizing time lets the
 * duration thresholds win when they conflict with that byte limit.
 */
fun createAppVideoLoadControl(): DefaultLoadControl {
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            1_500,
            5_000,
            300,
            800,
        )
        .setTargetBufferBytes(4 shl 20)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
}

/**
 * 用 Media3 直接播放视频 Uri。
 */
@Composable
fun VideoPlayer(
    uri: Uri,
    modifier: Modifier = Modifier,
    muted: Boolean = true,
    loop: Boolean = true,
    showSeekBar: Boolean = false,
    playing: Boolean = true,
    key: Int = 0,
    onFirstFrameRendered: () -> Unit = {},
    onSeekInteraction: (Boolean) -> Unit = {},
    onPlayingChange: (Boolean) -> Unit = {},
    /**
     * 用当前视频首帧做背景，让黑边区域延续视频画面。
     */
    extendBackground: Boolean = true,
    controlsState: VideoControlsState? = null,
    controlsOffsetX: Dp = 0.dp,
    frameOverlay: (@Composable BoxScope.() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Held as updated state so the listener registered below calls the newest callback without
    // being registered again.
    val currentOnFirstFrameRendered = rememberUpdatedState(onFirstFrameRendered)
    // The player is remembered by context alone, so loop and muted are applied only when it is
    // created; later changes to those parameters do not reach it.
    val playerState = remember(context) {
        createAppExoPlayer(context).apply {
            repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            volume = if (muted) 0f else 1f
        }
    }
    // Saved across recreation and reset per uri: whether FullscreenVideoActivity currently has
    // playback, and the position handed to it.
    var fullscreenActive by rememberSaveable(uri.toString()) { mutableStateOf(false) }
    var fullscreenPositionMs by rememberSaveable(uri.toString()) { mutableStateOf(0L) }
    val fullscreenLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // The position is taken from the result only on RESULT_OK, else the saved start position
        // is reused; the playing flag is read from any returned data and falls back to the current
        // playing parameter.
        val returnedPositionMs = if (result.resultCode == Activity.RESULT_OK) {
            data?.getLongExtra("video_position_ms", fullscreenPositionMs)
                ?: fullscreenPositionMs
        } else {
            fullscreenPositionMs
        }
        val returnedPlaying = data?.getBooleanExtra("video_playing", playing)
            ?: playing
        // The inline player was stopped when fullscreen opened, so it must be seeked and prepared
        // again here; a negative position is clamped to 0.
        playerState.seekTo(returnedPositionMs.coerceAtLeast(0L))
        playerState.prepare()
        onPlayingChange(returnedPlaying)
        // Clearing the flag lets the playing effect below run again and write playWhenReady from
        // the playing parameter, so the parent needs the onPlayingChange report above to keep both
        // values in agreement.
        fullscreenActive = false
        playerState.playWhenReady = returnedPlaying
    }
    // Releases the player when it leaves composition or when a new context creates a new player;
    // playerState must not be used after that.
    DisposableEffect(playerState) { onDispose { playerState.release() } }
    // Uses the caller's controls state when given, else a local one recreated per uri; the three
    // State objects below are written by the listener and the polling loop.
    val controls = controlsState ?: remember(uri) { VideoControlsState() }
    val positionState = controls.position
    val durationState = controls.duration
    val draggingState = controls.dragging
    // Per-uri flags: buffering starts true so the spinner shows until the first state change, and
    // the ratio stays null until a video size is known.
    val buffering = remember(uri) { mutableStateOf(true) }
    val firstFrameRendered = remember(uri) { mutableStateOf(false) }
    val intrinsicRatioState = remember(uri) { mutableStateOf<Float?>(null) }

    // Reloads the source whenever the player, uri or key changes; a new key value forces a reload
    // of the same uri. While fullscreen is active the item is set but not prepared, so the inline
    // player stays idle until the result callback prepares it.
    LaunchedEffect(playerState, uri, key) {
        playerState.stop()
        playerState.clearMediaItems()
        playerState.setMediaItem(MediaItem.fromUri(uri))
        if (!fullscreenActive) playerState.prepare()
        playerState.playWhenReady = playing && !fullscreenActive
    }

    // Keeps playWhenReady in step with the playing parameter and holds it off while fullscreen has
    // playback.
    LaunchedEffect(playerState, playing, fullscreenActive) {
        playerState.playWhenReady = playing && !fullscreenActive
    }

    // The thumbnail cover starts opaque for each uri and fades to transparent over 220 ms once the
    // first frame is rendered.
    val coverAlpha = remember(uri) { Animatable(1f) }
    LaunchedEffect(uri, firstFrameRendered.value) {
        if (!firstFrameRendered.value) return@LaunchedEffect
        coverAlpha.animateTo(0f, animationSpec = tween(220))
    }

    DisposableEffect(playerState, uri) {
        val listener = object : Player.Listener {
            // Display ratio is width times pixel aspect over height: 1440x1080 with a pixel ratio
            // of 1.333 gives about 1.78, the same as 1920x1080 at 1.0. A non-positive pixel ratio
            // counts as 1, and a non-positive size is ignored.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val width = videoSize.width
                val height = videoSize.height
                val pixelRatio = videoSize.pixelWidthHeightRatio.takeIf { it > 0f } ?: 1f
                if (width <= 0 || height <= 0) return
                intrinsicRatioState.value = (width.toFloat() * pixelRatio) / height.toFloat()
            }

            // buffering is true only in STATE_BUFFERING. The duration is copied on READY only when
            // positive, since an unknown duration is C.TIME_UNSET, which is negative.
            override fun onPlaybackStateChanged(playbackState: Int) {
                buffering.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    val duration = playerState.duration
                    if (duration > 0L) durationState.value = duration
                }
            }

            // Marks the first frame for the cover fade and calls the caller's latest callback.
            override fun onRenderedFirstFrame() {
                firstFrameRendered.value = true
                currentOnFirstFrameRendered.value()
            }

            // Derives the ratio from track formats, which can arrive before any frame is decoded.
            // Among selected video tracks the largest area wins: 1920x1080 (2,073,600) beats
            // 1280x720 (921,600). Area is computed in Long so large dimensions cannot overflow
            // Int, and if no winner has positive width and height the ratio is left unchanged.
            override fun onTracksChanged(tracks: Tracks) {
                var selectedWidth = 0
                var selectedHeight = 0
                var selectedPixelRatio = 1f
                var currentArea = 0L
                for (group in tracks.groups) {
                    if (group.type != C.TRACK_TYPE_VIDEO) continue
                    for (index in 0 until group.length) {
                        if (!group.isTrackSelected(index)) continue
                        val format = group.getTrackFormat(index)
                        val videoSize = VideoSize(format.width, format.height, format.pixelWidthHeightRatio)
                        val width = videoSize.width
                        val height = videoSize.height
                        val area = width.toLong() * height.toLong()
                        if (area > currentArea) {
                            currentArea = area
                            selectedWidth = width
                            selectedHeight = height
                            selectedPixelRatio = videoSize.pixelWidthHeightRatio.takeIf { it > 0f } ?: 1f
                        }
                    }
                }
                if (selectedWidth > 0 && selectedHeight > 0) {
                    intrinsicRatioState.value = (selectedWidth.toFloat() * selectedPixelRatio) /
                        selectedHeight.toFloat()
                }
            }
        }
        playerState.addListener(listener)
        onDispose { playerState.removeListener(listener) }
    }

    // Polls every 200 ms while the seek bar is shown and stops when showSeekBar turns false or the
    // effect is cancelled. Position is not written during a drag, so the thumb follows the finger
    // instead of the player.
    LaunchedEffect(playerState, uri, showSeekBar) {
        while (showSeekBar && isActive) {
            val duration = playerState.duration
            if (duration > 0L) durationState.value = duration
            if (!draggingState.value) positionState.value = playerState.currentPosition.coerceAtLeast(0L)
            delay(200)
        }
    }

    // Saves the position and playWhenReady, stops the inline player, and passes uri, position,
    // playing, muted and loop as extras; the result callback reads back the same video_position_ms
    // and video_playing keys. The guard ignores taps while fullscreen is already active.
    val openFullscreen: () -> Unit = {
        if (!fullscreenActive) {
            fullscreenPositionMs = playerState.currentPosition
            val wasPlaying = playerState.playWhenReady
            fullscreenActive = true
            playerState.stop()
            val intent = Intent(context, FullscreenVideoActivity::class.java)
            intent.data = uri
            intent.putExtra("video_position_ms", fullscreenPositionMs)
            intent.putExtra("video_playing", wasPlaying)
            intent.putExtra("video_muted", muted)
            intent.putExtra("video_loop", loop)
            fullscreenLauncher.launch(intent)
        }
    }
    // Updated state lets the lambdas stored in controls, which are set once per player, uri and
    // controls, call the latest closures.
    val currentOpenFullscreen = rememberUpdatedState(openFullscreen)
    val currentOnSeekInteraction = rememberUpdatedState(onSeekInteraction)
    // Connects the shared controls to this player and marks them active. On dispose it deactivates
    // them and, if a drag was in progress, ends it and reports false so the caller is not left in
    // a seeking state.
    DisposableEffect(playerState, uri, controls) {
        controls.seek = { positionMs -> playerState.seekTo(positionMs) }
        controls.fullscreen = { currentOpenFullscreen.value() }
        controls.seekInteraction = { interacting -> currentOnSeekInteraction.value(interacting) }
        controls.active = true
        onDispose {
            controls.active = false
            if (controls.dragging.value) {
                controls.dragging.value = false
                currentOnSeekInteraction.value(false)
            }
        }
    }

    Box(modifier = modifier) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // extendBackground：用首帧背景延续黑边。
            if (extendBackground) {
                VideoBackdrop(uri)
            }
            val intrinsicRatio = intrinsicRatioState.value
            // containerRatio is width over height in dp. A video at least as wide as the container
            // fills its width, and a narrower one fills its height: in a 400x800 dp box (0.5) a
            // 16:9 video gets 400x225 dp, and a 0.4 portrait video gets 320x800 dp. Until the
            // ratio is known the video fills the box.
            val containerRatio = if (maxHeight > 0.dp) maxWidth / maxHeight else 1f
            val videoModifier = when {
                intrinsicRatio == null -> Modifier.fillMaxSize()
                intrinsicRatio >= containerRatio -> Modifier.fillMaxWidth().aspectRatio(intrinsicRatio)
                else -> Modifier.fillMaxHeight().aspectRatio(intrinsicRatio, matchHeightConstraintsFirst = true)
            }
                .clip(RoundedCornerShape(12.dp))
            // The PlayerView is inflated from a layout with its built-in controller off and
            // transparent backgrounds, so the backdrop and cover show through, and it does not
            // keep the last frame after a player reset. update reattaches the player only when the
            // view holds a different one.
            AndroidView(
                factory = { viewContext ->
                    (LayoutInflater.from(viewContext).inflate(R.layout.view_video_player_texture, null, false) as PlayerView).apply {
                        player = playerState
                        setKeepContentOnPlayerReset(false)
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setBackgroundColor(AndroidColor.TRANSPARENT)
                        setShutterBackgroundColor(AndroidColor.TRANSPARENT)
                    }
                },
                modifier = videoModifier,
                update = { view ->
                    view.setKeepContentOnPlayerReset(false)
                    if (view.player !== playerState) view.player = playerState
                },
            )
            // key(uri) gives each uri its own thumbnail composition, and the cover uses
            // videoModifier so it lines up with the video frame.
            if (coverAlpha.value > 0.01f) {
                androidx.compose.runtime.key(uri) {
                    MediaThumbnail(
                        uri,
                        videoModifier.graphicsLayer { alpha = coverAlpha.value },
                        512,
                        ContentScale.Fit,
                        Color.Transparent,
                        Color.Transparent,
                    )
                }
            }
            // 缓冲中显示居中 spinner。
            if (buffering.value) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.34f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.5.dp,
                    )
                }
            }
            // 非播放中显示居中暂停图标。
            if (!playing) {
                // Shown from the playing parameter, not from the player's own state.
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.46f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Pause,
                        contentDescription = "已暂停",
                        modifier = Modifier.size(28.dp),
                        tint = Color.White.copy(alpha = 0.9f),
                    )
                }
            }
            // The overlay gets the same bounds as the video, and only once the ratio is known, so
            // it never spans the whole box.
            if (frameOverlay != null && intrinsicRatio != null) {
                Box(modifier = videoModifier) {
                    frameOverlay()
                }
            }
        }
        // Built-in controls appear only when the caller passes no controls state; the horizontal
        // offset applies only to portrait videos, whose ratio is below 1.
        if (showSeekBar && controlsState == null) {
            val intrinsicRatio = intrinsicRatioState.value
            val controlsOffset = if (intrinsicRatio != null && intrinsicRatio < 1f) {
                controlsOffsetX
            } else {
                0.dp
            }
            VideoPlaybackControls(
                state = controls,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(x = controlsOffset)
                    .padding(bottom = 4.dp),
            )
        }
    }
}

/**
 * 格式化播放进度时间，超过一小时自动显示时分秒。
 */
private fun formatVideoTime(milliseconds: Long): String {
    // Negative input counts as 0 and milliseconds are truncated: 3,725,000 ms is 3,725 s, shown as
    // 1:02:05, while 65,000 ms shows as 01:05.
    val totalSeconds = (milliseconds.coerceAtLeast(0L) / 1_000L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

/**
 * Turns seek-bar gestures into writes to the controls state. duration is clamped to at least 1 to
 * avoid dividing by zero: 30,000 ms played of 120,000 gives a progress of 0.25. During a drag the
 * shown position is dragPosition. The bar is enabled only when the controls are active and the
 * duration is positive. A seek fraction of 0.5 on 120,000 ms sets dragPosition and position to
 * 60,000 and seeks the player there.
 */
@Composable
fun VideoPlaybackControls(
    state: VideoControlsState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        val duration = state.duration.value.coerceAtLeast(1L)
        val currentPosition = if (state.dragging.value) state.dragPosition else state.position.value
        val progress = currentPosition.coerceIn(0L, duration).toFloat() / duration.toFloat()
        VideoSeekBar(
            progress = progress,
            positionMs = currentPosition,
            durationMs = state.duration.value,
            enabled = state.active && state.duration.value > 0L,
            dragging = state.dragging.value,
            onFullscreen = {
                if (state.active) state.fullscreen()
            },
            onSeekStart = {
                state.dragging.value = true
                state.seekInteraction(true)
            },
            onSeek = { fraction ->
                val targetPosition = (duration * fraction).toLong().coerceIn(0L, duration)
                state.dragPosition = targetPosition
                state.position.value = targetPosition
                state.seek(targetPosition)
            },
            onSeekEnd = {
                state.dragging.value = false
                state.seekInteraction(false)
            },
        )
    }
}

/**
 * Draws the track, played part and thumb on a Canvas inset 48 dp from each side, with a fullscreen
 * button at the right end and time labels below. emphasis animates from 0 to 1 over 140 ms while
 * dragging and grows the track, thumb and inner dot.
 */
@Composable
private fun VideoSeekBar(
    progress: Float,
    positionMs: Long,
    durationMs: Long,
    enabled: Boolean,
    dragging: Boolean,
    onFullscreen: () -> Unit,
    onSeekStart: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekEnd: () -> Unit,
) {
    val accent = LocalAppAccent.current
    val emphasis by animateFloatAsState(
        targetValue = if (dragging) 1f else 0f,
        animationSpec = tween(durationMillis = 140),
        label = "videoSeekEmphasis",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .height(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp)
                    .fillMaxHeight()
                    .pointerInput(enabled, durationMs) {
                        // The block restarts when enabled or the duration changes, so the seek
                        // callbacks it holds follow the current video. While disabled, no gesture
                        // is handled.
                        if (!enabled) return@pointerInput
                        // 触点横坐标换算为进度比例，两端各留 6dp
                        fun fractionAt(x: Float): Float {
                            // With a 300 px wide canvas at density 2 the inset is 12 px, so x =
                            // 162 gives 150 / 276, about 0.54. Touches inside the insets clamp to
                            // 0 or 1, and the divisor is at least 1.
                            val inset = 6.dp.toPx()
                            return ((x - inset) / (size.width - 2 * inset).coerceAtLeast(1f)).coerceIn(0f, 1f)
                        }
                        // Each gesture starts a drag at the first down and seeks there, then
                        // follows that same pointer id, seeking and consuming on every move; it
                        // stops when that pointer lifts or is missing from an event, and then
                        // onSeekEnd runs.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            onSeekStart()
                            onSeek(fractionAt(down.position.x))
                            while (true) {
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                onSeek(fractionAt(change.position.x))
                                change.consume()
                            }
                            onSeekEnd()
                        }
                    },
            ) {
                // trackHeight grows from 3 dp to 4 dp and thumbRadius from 5.5 dp to 6.5 dp as
                // emphasis goes from 0 to 1.
                val trackHeight = (emphasis + 3f).dp.toPx()
                // 拖动时滑块随 emphasis 略放大，纯视觉
                val thumbRadius = (emphasis + 5.5f).dp.toPx()
                val trackY = size.height / 2f
                // The 6 dp startX matches the inset in fractionAt, so the thumb is drawn where the
                // finger's position maps.
                val startX = 6.dp.toPx()
                val availableWidth = (size.width - startX * 2f).coerceAtLeast(1f)
                // progressX runs from startX at 0 to startX + availableWidth at 1. The gradient's
                // endX is kept at least 1 px past startX so it stays valid at zero progress, when
                // the played bar has zero width.
                val progressX = startX + availableWidth * progress.coerceIn(0f, 1f)

                // 槽轻阴影：单层浅黑 + 底部偏移，像扁平托槽的放置阴影
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.10f),
                    topLeft = Offset(startX, trackY - trackHeight / 2f + 0.75.dp.toPx()),
                    size = Size(availableWidth, trackHeight),
                    cornerRadius = CornerRadius(trackHeight),
                )
                // 槽底：半透白，叠在暗视频上可见
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.48f),
                    topLeft = Offset(startX, trackY - trackHeight / 2f),
                    size = Size(availableWidth, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2f),
                )
                // 已播进度：品牌色渐变。
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            accent.copy(alpha = 0.85f),
                            accent,
                        ),
                        startX = startX,
                        endX = progressX.coerceAtLeast(startX + 1f),
                    ),
                    topLeft = Offset(startX, trackY - trackHeight / 2f),
                    size = Size(progressX - startX, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2f),
                )
                // 聚焦光环（11dp）
                if (emphasis > 0.01f) {
                    // The focus halo fades in with emphasis, up to 14% alpha.
                    drawCircle(
                        color = accent.copy(alpha = 0.14f * emphasis),
                        radius = 11.dp.toPx(),
                        center = Offset(progressX, trackY),
                    )
                }
                // 白色圆点 + 极轻阴影，内嵌品牌色圆点
                drawCircle(
                    color = Color.Black.copy(alpha = 0.12f),
                    radius = thumbRadius + 0.5.dp.toPx(),
                    center = Offset(progressX, trackY + 0.75.dp.toPx()),
                )
                drawCircle(
                    color = Color.White,
                    radius = thumbRadius,
                    center = Offset(progressX, trackY),
                )
                // The inner accent dot grows from 3 dp to 3.5 dp with emphasis.
                drawCircle(
                    color = accent,
                    radius = (3f + emphasis * 0.5f).dp.toPx(),
                    center = Offset(progressX, trackY),
                )
            }
            // 全屏按钮：进度条最右端
            IconButton(
                onClick = onFullscreen,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(48.dp),
            ) {
                Icon(Icons.Rounded.Fullscreen, contentDescription = "全屏", tint = Color.White)
            }
        }
        // 当前时长 / 总时长，紧贴进度条下方
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = 48.dp, end = 48.dp, top = 32.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Tabular figures (tnum) give all digits the same width so the labels do not shift as
            // the time changes; the 48 dp side padding lines them up with the canvas ends.
            Text(
                text = formatVideoTime(positionMs),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                style = androidx.compose.ui.text.TextStyle(
                    fontFeatureSettings = "tnum",
                    shadow = androidx.compose.ui.graphics.Shadow(
                        color = Color.Black.copy(alpha = 0.55f),
                        offset = Offset(0f, 1f),
                        blurRadius = 2f,
                    ),
                    lineHeight = 13.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            // A zero or negative duration shows as 00:00, since formatVideoTime clamps negatives
            // to 0.
            Text(
                text = formatVideoTime(durationMs),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                style = androidx.compose.ui.text.TextStyle(
                    fontFeatureSettings = "tnum",
                    shadow = androidx.compose.ui.graphics.Shadow(
                        color = Color.Black.copy(alpha = 0.55f),
                        offset = Offset(0f, 1f),
                        blurRadius = 2f,
                    ),
                    lineHeight = 13.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}
