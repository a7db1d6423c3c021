package com.jalnetra.photo.ui.components

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.jalnetra.photo.R

/**
 * 全屏播放视频。进度与播放状态在返回时交回 VideoPlayer。
 */
class FullscreenVideoActivity : ComponentActivity() {
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data ?: return finish()
        val exo = createAppExoPlayer(this).apply {
            repeatMode = if (intent.getBooleanExtra("video_loop", true)) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            volume = if (intent.getBooleanExtra("video_muted", true)) 0f else 1f
            setMediaItem(MediaItem.fromUri(uri))
            seekTo(savedInstanceState?.getLong("video_position_ms") ?: intent.getLongExtra("video_position_ms", 0L))
            playWhenReady = intent.getBooleanExtra("video_playing", true)
            prepare()
        }
        player = exo
        val view = LayoutInflater.from(this).inflate(R.layout.view_video_player_texture, null, false) as PlayerView
        view.player = exo
        view.useController = true
        setContentView(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        player?.let { outState.putLong("video_position_ms", it.currentPosition) }
    }

    // 返回时带回当前进度与是否在播放。
    override fun finish() {
        player?.let {
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra("video_position_ms", it.currentPosition)
                    .putExtra("video_playing", it.playWhenReady),
            )
        }
        super.finish()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
