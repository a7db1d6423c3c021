/*
 * These functions get and set Compose state holders and measure a LazyGridState's visible layout.
 * extendSelection combines them. It turns a pointer offset into a cell index with hitIndex and
 * ignores the move if that index equals the one stored in loIndex. Otherwise it stores into
 * sessionKeys the range that selectPhotoRange builds from the session's starting keys, the anchor
 * index and the inverted deselect flag. gridAnchor must hold an index inside paths, or the call
 * changes nothing. firstVisibleDate indexes items with the grid's first visible index, so items
 * must follow the grid's order.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import java.time.LocalDate
import kotlin.math.abs

// Album browser helpers: reading and writing the grid's state holders, finding
// the grid cell under a pointer, extending a selection across a range, and
// drawing a small tappable text action.

private fun SizeBrowserCache.sync(
    options: State<String>,
    records: State<List<OrganizeRecordEntity>>,
    favorites: State<List<String>>,
) {
    // Each field gets the value these holders have at call time. A later replacement of a holder's
    // value reaches the cache only when sync runs again.
    this.options = options.value
    this.records = records.value
    this.favorites = favorites.value
}

/**
 * Each read/write pair below only gets or sets the value of the holder passed in. Pairs with
 * different letters behave the same, so the holder a caller passes decides what the value means.
 */
fun readFlagA(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagA(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagB(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagB(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagC(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagC(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagD(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagD(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagE(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagE(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagF(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagF(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagG(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagG(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagH(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagH(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagI(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagI(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagJ(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagJ(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readFlagK(data: MutableState<Boolean>): Boolean = data.value

fun writeFlagK(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun readKeysA(data: MutableState<Set<String>>): Set<String> = data.value

fun writeKeysA(data: MutableState<Set<String>>, value: Set<String>) { data.value = value }

fun readKeysB(data: MutableState<Set<String>>): Set<String> = data.value

fun writeKeysB(data: MutableState<Set<String>>, value: Set<String>) { data.value = value }

fun readKeysC(data: MutableState<Set<String>>): Set<String> = data.value

fun writeKeysC(data: MutableState<Set<String>>, value: Set<String>) { data.value = value }

fun readKeysD(data: State<Set<String>>): Set<String> = data.value

fun readFlagL(data: State<Boolean>): Boolean = data.value

fun readOptions(data: State<String>): String = data.value

fun readRecords(data: State<List<OrganizeRecordEntity>>): List<OrganizeRecordEntity> = data.value

fun readFavorites(data: State<List<String>>): List<String> = data.value

fun readItemsA(data: MutableState<List<MediaItem>>): List<MediaItem> = data.value

fun writeItemsA(data: MutableState<List<MediaItem>>, value: List<MediaItem>) { data.value = value }

/**
 * intValue reads the primitive Int directly, without boxing it through the generic value property.
 */
fun readIntA(data: MutableIntState): Int = data.intValue

fun writeIntA(data: MutableIntState, value: Int) { data.intValue = value }

fun readIntB(data: State<Int>): Int = data.value

fun readFloatA(data: State<Float>): Float = data.value

fun readItemsB(data: State<List<MediaItem>>): List<MediaItem> = data.value

fun writeSizeMap(data: MutableState<Map<String, Pair<Int, Float>>>, value: Map<String, Pair<Int, Float>>) { data.value = value }

fun readSizeMap(data: MutableState<Map<String, Pair<Int, Float>>>): Map<String, Pair<Int, Float>> = data.value

fun readTextA(data: MutableState<String>): String = data.value

fun writeTextA(data: MutableState<String>, value: String) { data.value = value }

fun readTextB(data: MutableState<String>): String = data.value

fun writeTextB(data: MutableState<String>, value: String) { data.value = value }

fun readDateA(data: State<LocalDate?>): LocalDate? = data.value

/** 首个可见项的拍摄日期；无可见项或无拍摄时间时为 null。 */
fun firstVisibleDate(items: List<MediaItem>, grid: androidx.compose.foundation.lazy.grid.LazyGridState): LocalDate? {
    // getOrNull returns null instead of throwing when the grid points past the list. For example,
    // a first visible index of 5 with 3 items gives null.
    val item = items.getOrNull(grid.firstVisibleItemIndex) ?: return null
    // A capture time of 0 or below counts as unknown and yields null.
    val ms = item.capturedAt.takeIf { it > 0L } ?: return null
    // The conversion uses the device's time zone, so one timestamp can fall on different dates. An
    // instant at 23:30 UTC is already the next day in UTC+8.
    return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
}

fun readOffsetA(data: MutableState<Offset>): Offset = data.value

fun writeOffsetA(data: MutableState<Offset>, value: Offset) { data.value = value }

fun readIndexA(data: MutableState<Int>): Int = data.value

fun writeIndexA(data: MutableState<Int>, value: Int) { data.value = value }

fun readIndexB(data: MutableState<Int>): Int = data.value

fun writeIndexB(data: MutableState<Int>, value: Int) { data.value = value }

/** 返回坐标所在格的下标；不在任何格内时，continuousAxis 为 false 返回 null，否则取距离最近的格（纵向距离按 10 倍计）。 */
fun hitIndex(
    grid: androidx.compose.foundation.lazy.grid.LazyGridState,
    at: Offset,
    continuousAxis: Boolean,
): Int? {
    val infos = grid.layoutInfo.visibleItemsInfo
    // The bounds are half-open, so a point on the edge shared by two cells belongs to the right or
    // lower cell. at must use the same coordinate space as the item offsets.
    val exact = infos.firstOrNull {
        at.x >= it.offset.x && at.x < it.offset.x + it.size.width &&
            at.y >= it.offset.y && at.y < it.offset.y + it.size.height
    }
    if (exact != null) return exact.index
    if (!continuousAxis) return null
    // The fallback scores each visible cell by horizontal distance plus ten times vertical
    // distance from its centre. A cell 20px above scores 200, and a cell 150px sideways in the
    // same row scores 150, so the same row wins. With no visible items the result is null.
    return infos.minByOrNull { info ->
        val cx = info.offset.x + info.size.width / 2f
        val cy = info.offset.y + info.size.height / 2f
        abs(at.x - cx) + abs(at.y - cy) * 10f
    }?.index
}

/**
 * 以 gridAnchor 为锚点，把选择范围扩展到坐标所在的格；下标按 paths 的顺序。 */
fun extendSelection(
    paths: List<String>,
    grid: androidx.compose.foundation.lazy.grid.LazyGridState,
    loIndex: MutableState<Int>,
    gridAnchor: MutableState<Int>,
    sessionStart: MutableState<Set<String>>,
    sessionDeselect: MutableState<Boolean>,
    sessionKeys: MutableState<Set<String>>,
    at: Offset,
) {
    // With continuousAxis set, a pointer in a gap or past the last cell still maps to the nearest
    // visible cell. The call returns early only when nothing is visible.
    val idx = hitIndex(grid, at, continuousAxis = true) ?: return
    // Staying over the same cell does not recompute the selection.
    if (idx == readIndexB(loIndex)) return
    val size = paths.size
    val anchor = readIndexA(gridAnchor)
    // Any anchor outside 0 until size ends the call before loIndex changes, and this includes any
    // anchor when paths is empty. The next move then tries again.
    if (anchor !in 0 until size) return
    writeIndexB(loIndex, idx)
    // The range is built from the keys saved at session start, not from the current sessionKeys.
    // Each move therefore replaces the previous result instead of adding to it. The deselect flag
    // is inverted because the last argument means select.
    writeKeysB(sessionKeys, selectPhotoRange(paths, readKeysC(sessionStart), readIndexA(gridAnchor), idx, !readFlagK(sessionDeselect)))
}

fun readTextC(data: MutableState<String>): String = data.value

fun writeTextC(data: MutableState<String>, value: String) { data.value = value }

/** 文字按钮；`primary` 为 true 时使用强调色并加浅色底。 */
@Composable
private fun SizeAction(text: String, primary: Boolean = false, onClick: () -> Unit) {
    // Both colours come from composition locals, so the button follows whichever theme encloses
    // it.
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // background comes after clip, so the tint follows the rounded corners. padding comes after
    // noRippleClickable, so the padded area also responds to taps.
    Text(
        text = text,
        color = if (primary) accent else chrome.muted,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (primary) accent.copy(alpha = 0.12f) else Color.Transparent)
            .noRippleClickable(onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
    )
}
