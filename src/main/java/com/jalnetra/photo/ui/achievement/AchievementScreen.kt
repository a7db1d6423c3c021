/*
 * Shows the achievement page in one of two modes, chosen by local state. The home mode shows
 * overview, month and trend items, series cards in pairs, featured special badges and footprint
 * days. The all-badges mode lists every badge grouped by category. Tapping any badge or series
 * sets the selected badge. That opens a dialog showing the badge's category ladder, where picking
 * another rung moves the focus. The private helpers draw cards, stat cells and progress bars. They
 * also format progress values according to the badge's unit and fold footprints into per-label day
 * cards.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.activity.compose.BackHandler
import com.jalnetra.photo.domain.AchievementCategory
import com.jalnetra.photo.domain.AchievementFootprint
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSeries
import com.jalnetra.photo.domain.AchievementTotals
import com.jalnetra.photo.domain.AchievementUnit
import com.jalnetra.photo.domain.BadgeProgress
import com.jalnetra.photo.domain.FootprintKind
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.components.HeaderBackButton
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable
import java.time.Instant
import java.time.ZoneId

/** 成就页：总览、本月、近期趋势、徽章系列与整理足迹；“查看全部”展开全部徽章。 */
@Composable
fun AchievementScreen(overview: AchievementOverview, onBack: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Plain remember, so both values reset when the screen leaves composition or the activity is
    // recreated.
    var showAll by remember { mutableStateOf(false) }
    // A non-null value is what shows the detail dialog at the bottom; setting it to null closes
    // the dialog.
    var selected by remember { mutableStateOf<BadgeProgress?>(null) }
    // 全部徽章页先退回成就首页；成就首页的返回由外层处理。
    BackHandler(enabled = showAll) { showAll = false }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header button follows the same rule as the BackHandler above: leave the
            // all-badges list first, then call onBack.
            HeaderBackButton({ if (showAll) showAll = false else onBack() })
            Spacer(Modifier.size(14.dp))
            Column {
                Text(if (showAll) "全部徽章" else "我的成就", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The count is over every badge, and it is shown in both modes.
                Text("已解锁 ${overview.unlockedCount}/${overview.badges.size}", color = chrome.muted, fontSize = 13.sp)
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (showAll) {
                // Categories appear in enum order; a category with no badges gets no title at all.
                AchievementCategory.entries.forEach { category ->
                    val badges = overview.byCategory(category)
                    if (badges.isNotEmpty()) {
                        item { SectionTitle(category.sectionTitle) }
                        // Keys are badge definition ids, which must be unique across all
                        // categories, because LazyColumn fails on duplicate keys.
                        items(badges, key = { it.definition.id }) { badge ->
                            SeriesDetailRow(badge, isCurrent = false, onClick = { selected = badge })
                        }
                    }
                }
            } else {
                item { with(AchievementHomeOverviewItem(overview)) { invoke() } }
                item { with(AchievementHomeMonthItem(overview)) { invoke() } }
                item { with(AchievementHomeTrendItem(overview)) { invoke() } }
                // The section item's callback is the only switch into the all-badges mode on the
                // home page.
                item { with(AchievementHomeSectionItem { showAll = true }) { invoke() } }
                // 系列卡片两两一行；点开的是该系列下一个待解锁的徽章（全部解锁时为最高一级）。
                val seriesItem = AchievementHomeSeriesItem { series ->
                    selected = series.next ?: series.highestUnlocked
                }
                // Series are laid out two per row. With five series the rows hold 2, 2 and 1, and
                // the lone card gets an empty weighted slot beside it.
                overview.series.chunked(2).forEach { pair ->
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            pair.forEach { series -> with(seriesItem) { invoke(series) } }
                            if (pair.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // The current time is read at every recomposition, so the set of featured badges
                // can change without any new data.
                overview.featuredSpecials(System.currentTimeMillis()).forEach { badge ->
                    item { SeriesDetailRow(badge, isCurrent = false, onClick = { selected = badge }) }
                }
                // Footprints are regrouped on every recomposition; with no days, the whole
                // footprint section is left out.
                val days = footprintDays(overview.footprints)
                if (days.isNotEmpty()) {
                    item(content = lambda1)
                    items(days) { day -> FootprintDayCard(day) }
                }
            }
            // A bottom spacer shown in both modes.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // The ladder holds all badges of the focused badge's category, and onSelect moves the dialog's
    // focus to another rung without closing it.
    selected?.let { focus ->
        Dialog(onDismissRequest = { selected = null }) {
            AppDialogSurface(
                title = focus.definition.title,
                icon = Icons.Rounded.EmojiEvents,
                onClose = { selected = null },
                content = {
                    with(
                        AchievementDetailContent(
                            definition = focus.definition,
                            chrome = chrome,
                            focus = focus,
                            accent = accent,
                            ladder = overview.byCategory(focus.definition.category),
                            onSelect = { selected = it },
                        ),
                    ) { Content() }
                },
                actions = { AchievementDetailActions(onDismiss = { selected = null })() },
            )
        }
    }
}

/** 分区标题；有 action 时右侧显示可点击的文字。 */
@Composable
internal fun SectionTitle(title: String, action: String? = null, onAction: () -> Unit = {}) {
    val chrome = LocalThemeChrome.current
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, start = 4.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = chrome.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The action text and its click handler are shown only when an action label is given.
        if (action != null) {
            Text(action, Modifier.noRippleClickable(onAction), color = LocalAppAccent.current, fontSize = 13.sp)
        }
    }
}

@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    val chrome = LocalThemeChrome.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = chrome.muted, fontSize = 11.sp)
    }
}

/** 累计卡片：整理、归纳、删除大小与连续天数。 */
@Composable
internal fun TotalCard(overview: AchievementOverview) {
    // The streak comes from the overview itself, not from the totals.
    val total = overview.total
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("累计整理", color = LocalThemeChrome.current.muted, fontSize = 12.sp)
            Text("${total.organized} 项", color = LocalAppAccent.current, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()) {
                StatCell("${total.archived}", "归纳", Modifier.weight(1f))
                StatCell(formatBytes(total.releasedBytes, 1), "删除大小", Modifier.weight(1f))
                StatCell("${overview.currentStreak} 天", "连续整理", Modifier.weight(1f))
                StatCell("${total.activeDays} 天", "活跃天数", Modifier.weight(1f))
            }
        }
    }
}

/** 本月卡片。 */
@Composable
internal fun MonthCard(month: AchievementTotals) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("本月", color = LocalThemeChrome.current.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                StatCell("${month.organized}", "整理", Modifier.weight(1f))
                StatCell("${month.deleted}", "删除", Modifier.weight(1f))
                // Bytes are formatted with one decimal through formatBytes, the same as in the
                // total card.
                StatCell(formatBytes(month.releasedBytes, 1), "删除大小", Modifier.weight(1f))
                StatCell("${month.activeDays} 天", "活跃", Modifier.weight(1f))
            }
        }
    }
}

/** 近 7 天整理量柱状图；柱高按当周最大值缩放。 */
@Composable
internal fun RecentTrendCard(overview: AchievementOverview) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // The peak is at least 1, so an empty or all-zero week cannot divide by zero.
    val peak = overview.recentTrend.maxOfOrNull { it.organized }?.coerceAtLeast(1L) ?: 1L
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("近 7 天", color = chrome.muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth().height(96.dp), verticalAlignment = Alignment.Bottom) {
                overview.recentTrend.forEach { day ->
                    Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                        Text("${day.organized}", color = chrome.muted, fontSize = 10.sp)
                        // Height is 4 + 56 × organized / peak, using integer division. With a peak
                        // of 20, a day with 7 gets 4 + 392/20 = 23 dp, and the peak day gets 60
                        // dp. A zero day keeps the 4 dp stub at a quarter opacity.
                        Box(
                            Modifier
                                .size(width = 14.dp, height = (4 + 56 * day.organized / peak).toInt().dp)
                                .background(accent.copy(alpha = if (day.organized > 0) 1f else 0.25f), RoundedCornerShape(5.dp)),
                        )
                        // Only the day of the month is shown under each bar.
                        Text("${day.date.dayOfMonth}", color = chrome.muted, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/** 系列卡片：已达最高一级与下一级的进度。 */
@Composable
internal fun SeriesCard(series: AchievementSeries, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val chrome = LocalThemeChrome.current
    // A null next means every badge in the series is unlocked.
    val next = series.next
    GlassCard(modifier.noRippleClickable(onClick)) {
        Column(Modifier.padding(14.dp)) {
            Text(series.category.sectionTitle, color = chrome.muted, fontSize = 12.sp)
            // With nothing unlocked, the card shows "未解锁" instead of a badge title.
            Text(series.highestUnlocked?.definition?.title ?: "未解锁", color = chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // A finished series shows a full bar.
            ProgressBar(fraction = next?.fraction ?: 1f, height = 5)
            Spacer(Modifier.height(4.dp))
            Text(if (next == null) "已全部解锁" else progressText(next), color = chrome.muted, fontSize = 11.sp)
        }
    }
}

/** 系列阶梯中的一行；当前徽章带强调边。 */
@Composable
internal fun SeriesDetailRow(progress: BadgeProgress, isCurrent: Boolean, onClick: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // The background is applied before the click and padding modifiers, so both the tint and the
    // click area include the padding.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isCurrent) accent.copy(alpha = 0.12f) else chrome.surface, RoundedCornerShape(14.dp))
            .noRippleClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.EmojiEvents, null, Modifier.size(22.dp),
            tint = if (progress.unlocked) accent else chrome.muted.copy(alpha = 0.5f),
        )
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(progress.definition.title, color = chrome.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(progress.definition.description, color = chrome.muted, fontSize = 11.sp)
        }
        Text(
            if (progress.unlocked) "已解锁" else progressText(progress),
            color = if (progress.unlocked) accent else chrome.muted,
            fontSize = 11.sp,
        )
    }
}

/** 圆角进度条；height 为 dp。 */
@Composable
internal fun ProgressBar(fraction: Float, height: Int) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(LocalThemeChrome.current.surfaceBorder, CircleShape),
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(LocalAppAccent.current, CircleShape),
        )
    }
}

/**
 * Every branch of the unit enum is covered, so a new unit must be added here as well.
 */
private fun BadgeProgress.format(value: Long): String = when (definition.unit) {
    AchievementUnit.BYTES -> formatBytes(value, 1)
    AchievementUnit.DAYS -> "$value 天"
    AchievementUnit.COUNT -> "$value"
}

/** 当前值 / 目标值，按徽章单位显示。 */
internal fun progressText(progress: BadgeProgress): String =
    "${progress.format(progress.value.coerceAtMost(progress.definition.threshold))} / ${progress.format(progress.definition.threshold)}"

/** 距离解锁还差多少；已解锁或无差距时为 null。 */
internal fun remainingHint(progress: BadgeProgress): String? {
    // Example: a threshold of 100 and a value of 64 give "还差 36". An unlocked badge, or a value at
    // or past the threshold, gives null.
    val remaining = progress.definition.threshold - progress.value
    return if (progress.unlocked || remaining <= 0) null else "还差 ${progress.format(remaining)}"
}

/** 本地日期，如 2025.03.08。 */
internal fun shortDate(time: Long): String =
    Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().let {
        "%d.%02d.%02d".format(it.year, it.monthValue, it.dayOfMonth)
    }

/** 足迹按标签归组：同一标签（如“今天”）的整理与解锁合为一天。 */
private fun footprintDays(footprints: List<AchievementFootprint>): List<FootprintDay> =
    footprints.groupBy { it.label }.map { (label, items) ->
        FootprintDay(
            label,
            items.map { footprint ->
                when (footprint.kind) {
                    // Unlock events are highlighted, and a missing definition gives an empty
                    // title. Other kinds show the organized count, with a deletion note only when
                    // the released bytes are above 0. groupBy keeps labels in the order they first
                    // appear.
                    FootprintKind.UNLOCK -> FootprintEvent("解锁「${footprint.definition?.title.orEmpty()}」", highlight = true)
                    else -> FootprintEvent(
                        "整理 ${footprint.totals.organized} 项",
                        note = footprint.totals.releasedBytes.takeIf { it > 0 }?.let { "删除 ${formatBytes(it, 1)}" },
                    )
                }
            },
        )
    }

/**
 * Each event row shows a dot, the text, and the note when there is one. The dot and text use the
 * accent color for highlighted events.
 */
@Composable
private fun FootprintDayCard(day: FootprintDay) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(day.title, color = chrome.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            day.events.forEach { event ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).background(if (event.highlight) accent else chrome.muted, CircleShape))
                    Spacer(Modifier.size(8.dp))
                    Text(event.text, color = if (event.highlight) accent else chrome.onBackground, fontSize = 13.sp)
                    event.note?.let {
                        Spacer(Modifier.size(8.dp))
                        Text(it, color = chrome.muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
