/*
 * Adds one square lazy-grid cell per media item, stacking a cropped thumbnail, an optional video
 * badge and duration, a selection tint, a status label and a check mark. All interaction state is
 * held in caller-owned MutableState objects. A tap either toggles the item's URI in selectedUris
 * (selection mode) or stores its index in previewIndex, and taps are ignored while
 * dragSelectionClaimed or overviewPinching is true. Cell scale follows animatedCellFraction
 * relative to targetCellFraction, and badge sizes shrink as gridColumns grows.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.Coral
import com.jalnetra.photo.ui.theme.Ink
import com.jalnetra.photo.ui.theme.Mint
import com.jalnetra.photo.ui.theme.Muted
import com.jalnetra.photo.ui.theme.Paper

@OptIn(ExperimentalFoundationApi::class)
internal fun LazyGridScope.PhotoOverviewItemContent(
    items: List<MediaItem>,
    statuses: Map<String, OrganizeStatus>,
    isVideo: Boolean,
    animatedCellFraction: State<Float>,
    targetCellFraction: Float,
    selectedUris: MutableState<Set<String>>,
    gridColumns: MutableIntState,
    selectionMode: MutableState<Boolean>,
    dragSelectionClaimed: MutableState<Boolean>,
    overviewPinching: MutableState<Boolean>,
    previewIndex: MutableState<Int?>,
) {
    // index is the item's position in items, and it is what a tap writes to previewIndex.
    itemsIndexed(items) { index, item ->
        val uriText = item.uri.toString()
        // Reading selectedUris.value here subscribes the cell, so it recomposes and recaptures
        // this flag whenever the set is replaced.
        val isSelected =
            uriText in selectedUris.value
        // Statuses are looked up by the URI string, so an item with no entry gets null.
        val status = statuses[uriText]
        // When isVideo is true, every cell shows the video badge whatever its own type.
        val isVideoItem = isVideo || item.type == MediaType.VIDEO
        // 列数越多，角标和文字越小
        val badgeScale = (3f / gridColumns.intValue).coerceAtLeast(0.6f)
        Box(
            modifier =
                Modifier
                    .animateItem(
                        fadeInSpec = null,
                        placementSpec = tween(240, easing = FastOutSlowInEasing),
                        fadeOutSpec = null,
                    )
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .graphicsLayer {
                        // The state is read inside the layer block, so the pinch animation updates
                        // the layer rather than recomposing the cell. With animated 0.4 and target
                        // 0.5, the scale is 0.8. A non-positive target falls back to 1 and avoids
                        // dividing by zero.
                        val scale =
                            if (targetCellFraction > 0f) animatedCellFraction.value / targetCellFraction else 1f
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(RoundedCornerShape(5.dp))
                    .semantics {
                        // Leftover URIs in the set are not reported as selected to accessibility
                        // while selection mode is off.
                        this.selected = selectionMode.value && uriText in selectedUris.value
                    }
                    .combinedClickable(
                        onClick = {
                            if (!dragSelectionClaimed.value && !overviewPinching.value) {
                                if (selectionMode.value) {
                                    // Assigning a new set, rather than mutating the old one, is
                                    // what makes the state change visible to readers. The branch
                                    // relies on the isSelected captured at the last composition.
                                    selectedUris.value =
                                        if (isSelected) selectedUris.value - uriText else selectedUris.value + uriText
                                } else {
                                    // Outside selection mode, a tap opens the preview at this
                                    // cell's position in items.
                                    previewIndex.value = index
                                }
                            }
                        },
                    ),
        ) {
            // The thumbnail is requested at 300 px and cropped to fill the square cell.
            MediaThumbnail(
                uri = item.uri,
                modifier = Modifier.fillMaxSize(),
                targetPx = 300,
                scale = ContentScale.Crop,
            )
            // 视频标识：居中半透明播放图标 + 左上角时长
            if (isVideoItem) {
                // 居中播放标识
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .size((28).dp * badgeScale)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The play icon scales with badgeScale, like the circle around it, so it keeps
                    // the same proportion inside the circle.
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = "视频",
                        modifier = Modifier.size(18.dp * badgeScale),
                        tint = Color.White,
                    )
                }
                // A zero or negative duration shows no time badge.
                if (item.durationMs > 0) {
                    // 左上角时长
                    Text(
                        text = overviewDuration(item.durationMs),
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .padding((4f * badgeScale).dp)
                                .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp * badgeScale, vertical = 1.dp),
                        color = Color.White,
                        fontSize = (10f * badgeScale).coerceAtLeast(8f).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Box children draw in order, so this tint covers the thumbnail and video badge but
            // stays beneath the status label and check mark.
            if (isSelected) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Mint.copy(alpha = 0.28f)),
                )
            }
            // A null status or any status not listed maps to the pending label.
            val (label, labelColor) =
                when (status) {
                    // Known statuses get their own background color, and the text color below
                    // switches on null only.
                    OrganizeStatus.DELETE -> "待删除" to Coral
                    OrganizeStatus.KEEP -> "保留" to Mint
                    else -> "待整理" to Muted
                }
            // A null status gets Paper text on the Muted pill. Any non-null status, including
            // unlisted ones that also fall to the Muted pill, gets Ink text.
            Text(
                text = label,
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding((5f * badgeScale).dp)
                        .background(labelColor.copy(alpha = 0.9f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp * badgeScale, vertical = 3.dp * badgeScale),
                color = if (status != null) Ink else Paper,
                fontSize = (10f * badgeScale).coerceAtLeast(8f).sp,
                fontWeight = FontWeight.Bold,
            )
            // The check badge is drawn last, so it sits above everything else in the top-end
            // corner.
            if (isSelected) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding((5f * badgeScale).dp)
                            .size((24f * badgeScale).dp)
                            .background(Mint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description because the cell's selected semantics
                    // already report the state.
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size((16f * badgeScale).dp),
                        tint = Ink,
                    )
                }
            }
        }
    }
}

/** 总览时长角标：分:秒。 */
private fun overviewDuration(durationMs: Long): String {
    // Integer division drops leftover milliseconds, and minutes never roll into hours. For
    // example, 125,900 ms gives "2:05" and 3,723,000 ms gives "62:03".
    val seconds = durationMs / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
