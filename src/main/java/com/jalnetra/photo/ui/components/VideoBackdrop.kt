/*
 * Draws a full-size backdrop for a video from its thumbnail. The thumbnail is cropped to fill,
 * enlarged, blurred, and then darkened by a translucent black layer, all clipped to this
 * composable's bounds.
 */
package com.jalnetra.photo.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * 视频背景衬底：模糊封面 + 深色压层。
 */
@Composable
fun VideoBackdrop(
    uri: Uri,
    modifier: Modifier = Modifier
) {
    // Clipping keeps the enlarged thumbnail inside this box, and black fills any area the
    // thumbnail leaves uncovered.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Color.Black)
    ) {
        MediaThumbnail(
            uri = uri,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // 放大 1.18 倍后再模糊
                    scaleX = 1.18f
                    // Scaling by 1.18 pushes the blur's softened edges past the clipped area.
                    scaleY = 1.18f
                }
                .blur(32.dp),
            targetPx = 512,
            scale = ContentScale.Crop,
            background = Color.Black,
            pulseColor = Color.Black
        )
        // This layer is drawn after the thumbnail, so the 24% black sits on top and dims it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.24f))
        )
    }
}
