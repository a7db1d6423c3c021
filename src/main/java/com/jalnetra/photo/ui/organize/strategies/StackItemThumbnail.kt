/*
 * Draws the thumbnail for one stack entry, looked up by URI. The item's type comes from
 * stackItems. Videos always get a fixed 512px layered composite. Every other item, or a URI
 * missing from the stack, goes to ContainedMediaThumbnail with a per-URI size and an optional
 * diagnostic key, both read from maps keyed by the same URI.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.ContainedMediaThumbnail
import com.jalnetra.photo.ui.components.MediaThumbnail

// 堆叠项缩略图：视频为多层结构（主缩略图、放大+模糊的底、压暗层、封面），照片按请求尺寸等比显示。
private class StackItemThumbnail(
    private val stackItems: List<MediaItem>,
    private val requestedTargetPxByUri: Map<Uri, Int>,
    private val diagnosticMediaKeys: Map<Uri, String>,
) {
    @Composable
    operator fun invoke(uri: Uri) {
        // Linear search by URI. If the URI is not in stackItems, item is null, the VIDEO check
        // fails, and the photo branch is used.
        val item = stackItems.firstOrNull { it.uri == uri }
        if (item?.type == MediaType.VIDEO) {
            // Box children paint in declaration order, so each later layer covers the earlier
            // ones. Around a Fit cover narrower than the box, the dimmed blurred layer shows
            // through.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crop 填满。
                MediaThumbnail(
                    uri = uri,
                    modifier = Modifier.fillMaxSize(),
                    targetSizePx = 512,
                    contentScale = ContentScale.Crop,
                )
                // 模糊墙：放大 1.36 倍 + 模糊 30dp 作底。
                MediaThumbnail(
                    uri = uri,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scaling is about the layer's center by default, so a 100px-wide box
                            // is drawn 136px wide, 18px past each side.
                            scaleX = 1.36f
                            scaleY = 1.36f
                        }
                        .blur(30.dp),
                    targetSizePx = 512,
                    contentScale = ContentScale.Crop,
                )
                // 再压暗一层（0.1f）。
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.1f)))
                // 封面：最上层主缩略图。
                MediaThumbnail(
                    uri = uri,
                    modifier = Modifier.fillMaxSize(),
                    targetSizePx = 512,
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            // Uses 512px when no requested size is recorded for this URI. mediaKeyOverride is null
            // when no diagnostic key exists.
            ContainedMediaThumbnail(
                uri = uri,
                modifier = Modifier.fillMaxSize(),
                thumbSizePx = requestedTargetPxByUri[uri] ?: 512,
                mediaKeyOverride = diagnosticMediaKeys[uri],
            )
        }
    }
}
