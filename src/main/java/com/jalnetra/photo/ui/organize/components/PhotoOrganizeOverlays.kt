/*
 * Full-screen completion screen shown when an organize session ends. Two Animatables start at 0,
 * and each is driven by its own effect once per entry into composition. fade sets the whole
 * screen's alpha, while appear scales the text column and also serves as the clock for the
 * confetti drawn on a Canvas. The confetti is generated once and remembered. state supplies the
 * texts, counts, optional hint and whether the recycle-bin button shows, and each button only
 * forwards to its callback.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.OrganizeCompletionUiState
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable
import kotlin.random.Random

/** 整理完成页：纸屑、完成标题、本次成就结算与后续操作。 */
@Composable
internal fun OrganizeCompletionOverlay(
    state: OrganizeCompletionUiState,
    summary: AchievementSummary?,
    onPrimary: () -> Unit,
    onOpenRecycleBin: () -> Unit,
    onViewResults: () -> Unit,
    onReset: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Drives both the column scale and the confetti timeline, so the two stay in step.
    val appear = remember { Animatable(0f) }
    val fade = remember { Animatable(0f) }
    // Keyed on Unit, so each animation runs once per entry and is not restarted when state or
    // summary change.
    LaunchedEffect(Unit) { animateCompletionFade(fade) }
    LaunchedEffect(Unit) { animateCompletionAppear(appear) }
    // One burst per appearance; the bits fall from the top centre.
    val bits = remember {
        // Seeded with organizedCount, so the same count gives the same pattern. The remember has
        // no key, so the bits stay fixed even if state changes later.
        val random = Random(state.organizedCount)
        // 36 bits, with colours cycling through four by index and kind alternating 0 and 1. vx
        // spans −1..1 and vy spans −0.6..0, so every bit starts upward or level and gravity pulls
        // it down.
        List(36) {
            ConfettiBit(
                originX = 0.5f, originY = 0.1f,
                vx = random.nextFloat() * 2f - 1f, vy = random.nextFloat() * -0.6f,
                gravity = 0.9f + random.nextFloat() * 0.4f,
                color = listOf(accent, Color(0xFFF5C451), Color(0xFF7FD1AE), Color(0xFFF28B82))[it % 4],
                w = 6f + random.nextFloat() * 6f, h = 10f + random.nextFloat() * 8f,
                spin = random.nextFloat() * 360f, delay = random.nextFloat() * 0.2f, kind = it % 2,
            )
        }
    }
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = fade.value }.background(chrome.surface),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Positions are fractions of the canvas size, computed from the appear value on each
            // draw.
            val t = appear.value
            bits.forEach { bit ->
                val p = (t - bit.delay).coerceAtLeast(0f)
                val x = size.width * (bit.originX + bit.vx * p * 0.5f)
                // Ballistic path: with vy −0.4 and gravity 1, p 0.4 gives 0.1 − 0.16 + 0.08 = 0.02
                // of the height, a rise. p 1 gives 0.1 − 0.4 + 0.5 = 0.2, now falling below the
                // start.
                val y = size.height * (bit.originY + bit.vy * p + bit.gravity * p * p * 0.5f)
                // Alpha drops linearly with local time: 1 at p 0, 0.5 at p 1 and 0 from p 2
                // onward.
                drawRect(bit.color.copy(alpha = (1f - p * 0.5f).coerceIn(0f, 1f)), Offset(x, y), Size(bit.w, bit.h))
            }
        }
        // Scales from the centre with appear, so the text and buttons grow in from nothing.
        Column(
            Modifier.fillMaxWidth().padding(24.dp).graphicsLayer { scaleX = appear.value; scaleY = appear.value },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(state.title, color = chrome.onBackground, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text(state.subtitle, color = chrome.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            // Trashed and permanently deleted items are summed into a single delete figure.
            Text("已整理 ${state.organizedCount} 项 · 归纳 ${state.archivedCount} · 删除 ${state.trashedCount + state.deletedCount}", color = chrome.onBackground, fontSize = 14.sp)
            // The session summary arrives after the events are read; until then only the counts show.
            summary?.let { Text("本次释放 ${formatBytes(it.releasedBytes)}", color = chrome.muted, fontSize = 13.sp) }
            // The hint line is rendered only when state carries one.
            state.hint?.let { Text(it, color = chrome.muted, fontSize = 12.sp, textAlign = TextAlign.Center) }
            Spacer(Modifier.height(10.dp))
            // Only the primary button uses the accent fill; the others share the surfaceAlt style.
            // The recycle-bin button depends on showRecycleBinAction.
            CompletionButton(state.primaryButtonText, accent, Color.White, onPrimary)
            if (state.showRecycleBinAction) CompletionButton("去回收站", chrome.surfaceAlt, chrome.onBackground, onOpenRecycleBin)
            CompletionButton("查看成就", chrome.surfaceAlt, chrome.onBackground, onViewResults)
            CompletionButton("重新整理", chrome.surfaceAlt, chrome.onBackground, onReset)
        }
    }
}

@Composable
private fun CompletionButton(label: String, background: Color, content: Color, onClick: () -> Unit) {
    // The whole 46 dp rounded box is the tap target, not just the label.
    Box(
        Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp)).background(background).noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = content, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
}
