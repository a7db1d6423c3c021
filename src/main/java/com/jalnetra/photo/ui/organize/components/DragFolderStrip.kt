/*
 * Shows a panel of folder targets that a dragged photo can be dropped on, and edge-scrolls that
 * list while the drag pointer stays near its ends. orderedDragFolders normalizes and merges folder
 * paths, and DragFolderStrip puts a null entry in front of them. DragFolderStrip also records the
 * panel and list bounds in root coordinates and binds the shared DragFolderPointer, so the pointer
 * can resolve the target under it. targetIndex maps the pointer to a visible item, scrollFactor
 * turns its position into a signed speed, and a per-frame loop applies that speed.
 * SideDragFolderStrip places a vertical copy of the strip against one side of its box.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.organize.strategies.SwipeDirection
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import kotlinx.coroutines.isActive

/**
 * Each path is trimmed, backslashes become slashes, outer slashes are stripped and one trailing
 * slash is added, so " A\B/ " becomes "A/B/". Blank or slash-only inputs collapse to "/" and are
 * dropped. Duplicates are removed case-insensitively and the first spelling is kept, so entries
 * from frequent stay ahead of entries from others.
 */
internal fun orderedDragFolders(frequent: List<String>, others: List<String>): List<String> =
    (frequent + others)
        .map { it.trim().replace('\\', '/').trim('/') + "/" }
        .filter { it != "/" }
        .distinctBy { it.lowercase() }

@Composable
fun SideDragFolderStrip(paths: List<String>, pointer: DragFolderPointer, onLeft: Boolean, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier = modifier) {
        // The strip takes 70 percent of the available height, so a 600 dp box gives a 420 dp
        // strip, centred vertically by the alignment below.
        val stripHeight = maxHeight * 0.7f
        DragFolderWindow(
            if (onLeft) SwipeDirection.LEFT else SwipeDirection.RIGHT,
            Modifier
                .align(if (onLeft) Alignment.CenterStart else Alignment.CenterEnd)
                .width(148.dp)
                .height(stripHeight),
        ) {
            // The vertical strip fills its window and receives the same pointer, so it binds and
            // edge-scrolls in the same way as the horizontal strip.
            DragFolderStrip(paths, horizontal = false, pointer = pointer, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
fun DragFolderStrip(
    paths: List<String>,
    horizontal: Boolean = true,
    pointer: DragFolderPointer,
    modifier: Modifier = Modifier,
    dragActive: Boolean = true,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val state = rememberLazyListState()
    val owner = remember { Any() }
    // Index 0 is a null entry for the open-categorize action, so folder i of paths sits at target
    // index i + 1, and a hit index maps back to a path through this list.
    val targets = remember(paths) { listOf<String?>(null) + paths }
    // Both rectangles start as Rect.Zero, which contains no point, and are filled by
    // onGloballyPositioned. Until layout runs, targetIndex finds no hit and scrollFactor returns
    // 0.
    val listBounds = remember { mutableStateOf(Rect.Zero) }
    val panelBounds = remember { mutableStateOf(Rect.Zero) }
    val density = LocalDensity.current
    val gapPx = with(density) { 4.dp.toPx() }
    val centerStop = with(density) { 12.dp.toPx() }
    val outsideMargin = with(density) { 24.dp.toPx() }
    // Full edge-scroll speed in pixels per second is 900 dp/s for the row and 500 dp/s for the
    // column.
    val maxSpeed = with(density) { (if (horizontal) 900 else 500).dp.toPx() }
    val gateThreshold = with(density) { 8.dp.toPx() }
    // The gate is rebuilt and seeded with the pointer's current y whenever the pointer,
    // orientation or threshold changes. Only the vertical list consults it.
    val verticalEdgeLock = remember(pointer, horizontal, gateThreshold) {
        SideFolderScrollGate(pointer.position?.y, gateThreshold)
    }

    // The strip only claims the pointer while it is over the list or inside
    // the edge-scroll zone around the panel.
    val bindPointer = remember(
        pointer, owner, targets, horizontal, state, gapPx, outsideMargin, centerStop,
    ) {
        {
            // resolve turns the hit index into a path. It yields null both for the open entry at
            // index 0 and when nothing is hit.
            pointer.bind(
                owner = owner,
                resolve = {
                    targetIndex(pointer, horizontal, state, listBounds, gapPx)
                        ?.let(targets::getOrNull)
                },
                containsPointer = {
                    pointer.position?.let(listBounds.value::contains) == true ||
                        scrollFactor(pointer, outsideMargin, horizontal, centerStop, panelBounds, listBounds) != 0f
                },
            )
        }
    }
    // The binding is refreshed after every successful composition, so the pointer always holds
    // lambdas over the current targets and state. The disposable effect releases this owner when
    // the strip leaves composition or the pointer changes.
    SideEffect(bindPointer)
    DisposableEffect(pointer, owner) { onDispose { pointer.release(owner) } }

    // The hit is computed during composition, and it drives the header hint and the item
    // highlighting.
    val highlighted = targetIndex(pointer, horizontal, state, listBounds, gapPx)
    LaunchedEffect(pointer, state, horizontal, listBounds.value, panelBounds.value, centerStop, maxSpeed, outsideMargin) {
        var previous = withFrameNanos { it }
        while (isActive) {
            val now = withFrameNanos { it }
            // Frame gaps are clamped to 0–50 ms. A 200 ms stall therefore scrolls at most 0.05 s
            // worth of distance, which is 25 dp at the vertical 500 dp/s.
            val dt = ((now - previous) / 1_000_000_000f).coerceIn(0f, 0.05f)
            val rawFactor = scrollFactor(pointer, outsideMargin, horizontal, centerStop, panelBounds, listBounds)
            val factor = if (horizontal) {
                rawFactor
            } else {
                // In the vertical strip, the raw factor passes through the gate together with the
                // frame time in milliseconds and the pointer's y, and the gate's result is used in
                // its place.
                verticalEdgeLock.update(now / 1_000_000L, pointer.position?.y, rawFactor)
            }
            // A scroll is issued only when the list can move in the factor's direction. A negative
            // factor scrolls toward the start.
            if ((factor < 0f && state.canScrollBackward) || (factor > 0f && state.canScrollForward)) {
                state.scrollBy(factor * maxSpeed * dt)
            }
            // previous advances on every frame, including frames that do not scroll, so dt always
            // spans a single frame.
            previous = now
        }
    }

    val shape = RoundedCornerShape(16.dp)
    val backgroundColor = if (chrome.isLight) chrome.surface.copy(alpha = 0.97f) else Color(0xF71D232C)
    val secondaryTextColor = chrome.onBackground.copy(alpha = if (chrome.isLight) 0.68f else 0.74f)
    // The bounds are captured before clip and padding, so they cover the whole panel including its
    // padding. scrollFactor then inflates them by outsideMargin.
    val panelModifier = modifier
        .onGloballyPositioned { panelBounds.value = it.boundsInRoot() }
        .clip(shape)
        .background(backgroundColor)
        .border(1.dp, chrome.onBackground.copy(alpha = 0.10f), shape)
        .padding(horizontal = 10.dp, vertical = 8.dp)

    Column(modifier = panelModifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "快速归纳",
                modifier = Modifier.weight(1f),
                color = chrome.onBackground,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Only the horizontal strip shows a live hint, with one text for no hit, one for index
            // 0 and one for any folder.
            if (horizontal) Text(
                when (highlighted) {
                    null -> "拖入选择"
                    0 -> "松手打开"
                    else -> "松手移入"
                },
                color = accent,
                fontSize = 10.sp,
            )
        }
        Spacer(Modifier.height(6.dp))

        // The item builder is remembered on every value it captures, so a change in highlight
        // rebuilds it. Keys come from the path, or a fixed key for the null entry, so items keep
        // their identity when paths reorder.
        val folderSource: LazyListScope.() -> Unit = remember(targets, highlighted, backgroundColor, chrome, accent, horizontal, secondaryTextColor) {
            {
                itemsIndexed(
                    targets,
                    key = { _, path -> path?.let { "folder:$it" } ?: "open-categorize" },
                ) { i, _ ->
                    DragFolderStripItemContent(this, i, targets, highlighted, backgroundColor, chrome, accent, horizontal, secondaryTextColor)
                }
            }
        }
        // List bounds are kept in root coordinates so they compare directly with the pointer
        // position. In the column, the list takes the remaining height through weight.
        val listModifier = Modifier
            .onGloballyPositioned { listBounds.value = it.boundsInRoot() }
            .then(if (horizontal) Modifier.fillMaxWidth() else Modifier.weight(1f))

        if (horizontal) {
            // User scrolling is disabled in both orientations, so the list moves only through the
            // edge-scroll loop.
            LazyRow(
                modifier = listModifier,
                state = state,
                contentPadding = PaddingValues(vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                userScrollEnabled = false,
                content = folderSource,
            )
        } else {
            LazyColumn(
                modifier = listModifier,
                state = state,
                contentPadding = PaddingValues(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                userScrollEnabled = false,
                content = folderSource,
            )
        }

        Text(
            if (horizontal) "边缘停留滚动 · 未选中松手打开归纳弹窗"
            else "上下移动后停留边缘滚动\n未选中松手打开归纳",
            modifier = Modifier.padding(top = 6.dp),
            color = secondaryTextColor,
            fontSize = 9.sp,
            lineHeight = 13.sp,
        )
    }
}

/**
 * Returns 0 when the drag is inactive, the position is unknown, the panel has not been laid out,
 * or the pointer lies more than outsideMargin outside the panel. Otherwise it hands
 * folderEdgeScrollFactor the pointer's offset from the list start along the list axis, together
 * with the list length and centerStop.
 */
private fun scrollFactor(
    pointer: DragFolderPointer,
    outsideMargin: Float,
    horizontal: Boolean,
    centerStop: Float,
    panelBounds: MutableState<Rect>,
    listBounds: MutableState<Rect>,
): Float {
    if (!pointer.active) return 0f
    val position = pointer.position ?: return 0f
    val panel = panelBounds.value
    if (panel.width <= 0f || panel.height <= 0f || !panel.inflate(outsideMargin).contains(position)) return 0f
    val bounds = listBounds.value
    val main = if (horizontal) position.x - bounds.left else position.y - bounds.top
    return folderEdgeScrollFactor(main, if (horizontal) bounds.width else bounds.height, centerStop)
}

/**
 * Returns the index of the visible item under the pointer along the list axis. It returns null
 * when the drag is inactive, the pointer is off the list, or the pointer is in a gap.
 */
private fun targetIndex(
    pointer: DragFolderPointer,
    horizontal: Boolean,
    state: LazyListState,
    listBounds: MutableState<Rect>,
    spacing: Float,
): Int? {
    if (!pointer.active) return null
    val position = pointer.position ?: return null
    val bounds = listBounds.value
    if (!bounds.contains(position)) return null
    val main = if (horizontal) position.x - bounds.left else position.y - bounds.top
    // The first item's hit area is shortened by `spacing`.
    return state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        val hitSize = item.size - if (item.index == 0) spacing else 0f
        // With spacing 10 px and item 0 at offset 0 with size 80, item 0 is hit only for main in 0
        // until 70. A pointer at 75 is then outside item 0, and it yields null unless the next
        // item starts at or before 75.
        main >= item.offset && main < item.offset + hitSize
    }?.index
}

// The side panel that holds the vertical strip, anchored on the side the card is dragged toward.
@Composable
private fun DragFolderWindow(side: SwipeDirection, modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier supplies all alignment and size. The content is placed inside a plain
    // Box.
    Box(modifier) { content() }
}
