/*
 * Draws a fast-scroll thumb beside a grid driven by a LazyGridState, and turns drags or
 * accessibility setProgress calls into scroll jumps. Each composition reads the grid's layout info
 * into a GridScrollRange and derives a 0..1 position from the first visible row. The thumb is
 * placed at that fraction of the track's free travel. Drag deltas and setProgress values go
 * through range.target into a conflated channel, and one LaunchedEffect drains it with
 * scrollToItem. The shared dragging flag pins the thumb to dragTop, widens the drawn bar and is
 * reported through onDraggingChanged.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.ui.semantics.ProgressBarRangeInfo

/**
 * 网格快速滚动条：滚动或拖动时显示，停止后淡出；拖动滑块按比例跳转到对应位置。
 */
@Composable
public fun GridScrollbar(
  state: LazyGridState,
  itemCount: Int,
  columns: Int,
  spacing: Dp,
  modifier: Modifier = Modifier,
  onDraggingChanged: (Boolean) -> Unit = {},
) {
  val density = LocalDensity.current
  val accent = LocalAppAccent.current
  // rememberUpdatedState lets the dispose callback below call the newest onDraggingChanged, even
  // though that effect restarts only when itemCount or columns change.
  val latestDraggingChanged by rememberUpdatedState(onDraggingChanged)
  // 滚动请求只保留最新一个，由下方协程依次执行。
  val requests = remember(state) { Channel<GridScrollTarget>(Channel.CONFLATED) }
  // Keyed on requests as well, so a channel created for a new state gets its own consumer; the for
  // loop ends once the channel is closed.
  LaunchedEffect(state, requests) {
    for (target in requests) {
      state.scrollToItem(target.index, target.offset)
    }
  }
  DisposableEffect(requests) {
    // After closing, trySend returns a failed result instead of queuing targets that no consumer
    // would read.
    onDispose { requests.close() }
  }
  var dragging by remember { mutableStateOf(false) }
  var dragTop by remember { mutableFloatStateOf(0f) }
  var shown by remember { mutableStateOf(false) }
  // If the item or column count changes during a drag, the reported drag is ended so the caller is
  // not left in a dragging state.
  DisposableEffect(itemCount, columns) {
    onDispose {
      if (dragging) latestDraggingChanged(false)
      dragging = false
    }
  }

  val active = state.isScrollInProgress || dragging
  // 滚动/拖动时立即出现，停止后 1.5s 才消失。
  LaunchedEffect(active) {
    if (active) {
      shown = true
    } else {
      // If scrolling resumes within 1.5 s, active flips back to true and this effect is cancelled
      // and restarted, so shown stays true.
      delay(1500L)
      shown = false
    }
  }
  val thumbAlpha by animateFloatAsState(
    targetValue = if (shown) 1f else 0f,
    animationSpec = tween(durationMillis = 180),
    label = "gridScrollbarVisibility",
  )

  val layoutInfo = state.layoutInfo
  // Row height comes from the first visible item; with nothing visible it is 0, which later stops
  // the scrollbar from drawing.
  val itemHeightPx = layoutInfo.visibleItemsInfo.firstOrNull()?.size?.height?.toFloat() ?: 0f
  val spacingPx = with(density) { spacing.roundToPx().toFloat() }
  val range =
    GridScrollRange(
      itemCount = itemCount,
      columns = columns,
      rowHeight = itemHeightPx,
      rowSpacing = spacingPx,
      viewportHeight = layoutInfo.viewportSize.height.toFloat(),
      beforePadding = layoutInfo.beforeContentPadding.toFloat(),
      afterPadding = layoutInfo.afterContentPadding.toFloat(),
    )

  // 当前位置比例 0..1，由首个可见行和行内偏移换算。
  val fraction =
    when {
      range.maxScroll <= 0f -> 0f
      // These edge checks pin the thumb exactly to 0 or 1 at the ends, whatever the row arithmetic
      // would give.
      !state.canScrollBackward -> 0f
      !state.canScrollForward -> 1f
      else -> {
        // Example: with 3 columns, first visible item 10 and offset 40 px, firstRow is 3; with
        // rowStride 120 and maxScroll 1200 the fraction is (360 + 40) / 1200 ≈ 0.33.
        // coerceAtLeast(1) keeps a columns value of 0 from dividing by zero.
        val firstRow = state.firstVisibleItemIndex / columns.coerceAtLeast(1)
        (firstRow * range.rowStride + state.firstVisibleItemScrollOffset) / range.maxScroll
      }
    }.coerceIn(0f, 1f)

  BoxWithConstraints(
    modifier = modifier.width(24.dp).fillMaxHeight().padding(vertical = 8.dp),
  ) {
    val trackHeightPx = with(density) { maxHeight.toPx() }
    val minThumb = with(density) { 44.dp.toPx() }
    val thumbHeightPx = range.thumbHeight(trackHeightPx, minThumb)
    // Free travel for the thumb's top edge: a 600 px track with a 100 px thumb leaves 500 px, so a
    // fraction of 0.4 puts the top at 200 px.
    val travelPx = (trackHeightPx - thumbHeightPx).coerceAtLeast(0f)
    // While dragging, the thumb follows the finger-driven dragTop rather than the fraction derived
    // from the grid.
    val thumbTopPx = if (dragging) dragTop.coerceIn(0f, travelPx) else fraction * travelPx

    // 没有滚动范围、行高未测得或滑块无法移动时不绘制。
    val scrollable = range.maxScroll > 0f && range.rowHeight > 0f && travelPx > 0f
    // Below 1% alpha the track and thumb leave composition entirely, so a faded thumb receives no
    // touches.
    if (scrollable && thumbAlpha > 0.01f) {
      // 轨道线，透明度与滑块一致。
      Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = thumbAlpha }) {
        val trackX = size.width / 2f - 1.dp.toPx()
        drawRoundRect(
          color = Color.Black.copy(alpha = 0.12f),
          topLeft = Offset(trackX, 0f),
          size = Size(2.dp.toPx(), size.height),
          cornerRadius = CornerRadius(2.dp.toPx()),
        )
      }
      // 拖动时把滑块位置换算成滚动比例并发出滚动请求。
      val dragHandle =
        rememberDraggableState { delta ->
          val next = (dragTop + delta).coerceIn(0f, travelPx)
          // This block is composed only when travelPx is above 0, so next / travelPx gives a
          // fraction in 0..1.
          dragTop = next
          // The conflated channel replaces any pending target, so during fast drags only the
          // latest position is scrolled to.
          requests.trySend(range.target(next / travelPx))
        }
      // 滑块（含 24dp 宽命中区）：默认 4dp 细条，拖动时 6dp。
      Box(
        modifier =
          Modifier
            .offset { IntOffset(x = 0, y = thumbTopPx.roundToInt()) }
            .width(24.dp)
            .height(with(density) { thumbHeightPx.toDp() })
            .graphicsLayer { alpha = thumbAlpha }
            .semantics {
              contentDescription = "快速滚动"
              // Accessibility sees the same fraction as the visual thumb. setProgress reports true
              // as soon as the jump is queued, before the scroll has happened.
              progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
              setProgress { target ->
                requests.trySend(range.target(target))
                true
              }
            }
            .draggable(
              state = dragHandle,
              orientation = Orientation.Vertical,
              enabled = shown,
              onDragStarted = { _ ->
                // 从滑块当前位置开始拖动。
                dragTop = thumbTopPx
                dragging = true
                latestDraggingChanged(true)
              },
              onDragStopped = {
                dragging = false
                latestDraggingChanged(false)
              },
            ),
      ) {
        // 白色描边加强调色填充。
        Canvas(modifier = Modifier.fillMaxSize()) {
          // The bar is 4 dp wide and grows to 6 dp while dragging. The white rect is one stroke
          // wider on each side, and the accent rect is inset by one stroke at top and bottom,
          // which leaves a 1 dp outline.
          val thumbWidth = if (dragging) 6.dp.toPx() else 4.dp.toPx()
          val strokeWidth = 1.dp.toPx()
          drawRoundRect(
            color = Color.White.copy(alpha = 0.8f),
            topLeft = Offset((size.width - thumbWidth) / 2f - strokeWidth, 0f),
            size = Size(thumbWidth + strokeWidth * 2, size.height),
            cornerRadius = CornerRadius(thumbWidth),
          )
          drawRoundRect(
            color = accent.copy(alpha = 0.9f),
            topLeft = Offset((size.width - thumbWidth) / 2f, strokeWidth),
            size = Size(thumbWidth, (size.height - strokeWidth * 2).coerceAtLeast(0f)),
            cornerRadius = CornerRadius(thumbWidth),
          )
        }
      }
    }
  }
}
