/*
 * Compose building blocks for feature-introduction hints: a full-screen bubble with tips and a
 * dismiss button, a dismissible tip bar, a two-step swipe-gesture overview and practice overlay,
 * and compact chips placed on the screen edges. Each entry point reads the app accent from
 * LocalAppAccent and reports taps only through its callbacks. None of them hides itself, so the
 * caller must stop composing a hint after onDismiss, onStart or onSkip. GestureHint items flow
 * into two renderers: GestureHintRow/GestureHintItem animate arrows inside the bubble, and
 * DirectionGuideChip draws edge labels, animating them only in practice mode.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.coral
import com.jalnetra.photo.ui.theme.warm
import com.jalnetra.photo.ui.util.noRippleClickable

// ─────────────────────────────────────────────────────────────
// 新功能引导气泡
// ─────────────────────────────────────────────────────────────

/**
 * 功能引导气泡 — 全屏半透明遮罩 + 卡片
 * @param title 功能标题
 * @param subtitle 功能说明
 * @param tips 功能要点列表（可选，优先于 subtitle）
 * @param gestureHints 滑动手势提示列表（可选）
 * @param onDismiss 用户点击按钮后的回调
 */
@Composable
fun FeatureBubble(
    title: String,
    subtitle: String? = null,
    tips: List<String>? = null,
    gestureHints: List<GestureHint>? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The accent tints the card wash, the tip bullets and the dismiss button, so all three follow
    // the current theme accent together.
    val accent = LocalAppAccent.current
    // 全屏遮罩
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(HINT_OVERLAY),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes before width, so the 320dp card is coerced into the screen width minus
        // 72dp. On a 360dp-wide screen the card is 288dp wide. The clip precedes both backgrounds,
        // so the white gradient and the 10% accent wash layered over it share the 22dp rounded
        // corners.
        Column(
            modifier = Modifier
                .padding(horizontal = 36.dp)
                .width(320.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0x2EFFFFFF),
                            Color(0x14FFFFFF)
                        )
                    )
                )
                .background(accent.copy(alpha = 0.10f))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── 标题 ──
            Text(
                title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(12.dp))

            // ── 手势箭头示意（条件） ──
            if (!gestureHints.isNullOrEmpty()) {
                GestureHintRow(gestureHints)
                Spacer(Modifier.height(14.dp))
            }

            // ── 说明文字 ──
            if (!tips.isNullOrEmpty()) {
                tips.forEach { tip ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 6dp top padding drops the 6dp dot roughly to the middle of the first
                        // 19sp text line, so it stays by the first line when a tip wraps.
                        Box(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(accent)
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = tip,
                            color = Color(0xFFE8EAF2),
                            fontSize = 13.5.sp,
                            lineHeight = 19.sp,
                            textAlign = TextAlign.Start
                        )
                    }
                }
            } else if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = Color(0xFFE8EAF2),
                    fontSize = 13.5.sp,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center
                )
            }

            // The click modifier sits before the 12dp vertical padding, so the whole padded button
            // area is tappable. Tapping only calls onDismiss; the overlay stays until the caller
            // removes it.
            Spacer(Modifier.height(18.dp))

            // ── 知道了按钮 ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(accent)
                    .noRippleClickable { onDismiss() }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // Dark label text for contrast on the accent-filled button.
                Text(
                    "知道了",
                    color = Color(0xFF0B1020),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** 功能说明轻提示：点击后关闭。 */
@Composable
fun FeatureTipBar(
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The accent colours the leading check icon and the 10% wash over the translucent white
    // background.
    val accent = LocalAppAccent.current
    // The outer padding precedes the clip, so the 16dp/10dp margin stays outside the rounded
    // background. The clickable is applied after the clip, so a tap anywhere on the bar calls
    // onDismiss.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x1FFFFFFF))
            .background(accent.copy(alpha = 0.10f))
            .noRippleClickable { onDismiss() }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text all width left after the two icons, so long text wraps
            // while the close icon stays at the end.
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.width(8.dp))
            // The close icon has its own clickable that leads to the same onDismiss as the bar.
            // The 0.7 alpha keeps it visually secondary.
            Icon(
                Icons.Filled.Close,
                contentDescription = "关闭",
                modifier = Modifier
                    .size(16.dp)
                    .noRippleClickable { onDismiss() },
                tint = Color.White.copy(alpha = 0.7f)
            )
        }
    }
}

/** 滑动手势总览：介绍主要操作，不在图片上方叠加方向标签。 */
@Composable
fun SwipeGestureOverviewOverlay(
    hints: List<GestureHint>,
    mediaName: String,
    onStart: () -> Unit,
    onSkip: () -> Unit
) {
    // The chrome values supply light/dark colours here, unlike the fixed dark palette of the
    // practice overlay.
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.62f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The 58dp horizontal padding limits the card to the screen width minus 116dp, and the
        // card wraps its content below that. In a light theme the card uses chrome.surface;
        // otherwise it uses a fixed near-opaque dark colour.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 58.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(if (chrome.isLight) chrome.surface else Color(0xF21A2028))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Filled.Swipe, null, Modifier.size(30.dp), tint = accent)
            Spacer(Modifier.height(10.dp))
            Text("滑动整理手势", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // mediaName is inserted as given into the prompt sentence, so the caller supplies the
            // noun for the kind of media being dragged.
            Text(
                "拖动${mediaName}时，边缘会显示对应操作",
                color = chrome.muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(18.dp))
            // Start and skip are the two exits from this overlay. The skip text gets 10dp padding
            // after its clickable, and that padding only spaces the text within the column.
            AppDialogButton("开始体验", onStart, Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            Text(
                "跳过",
                color = chrome.muted,
                fontSize = 13.sp,
                modifier = Modifier.noRippleClickable { onSkip() }.padding(10.dp)
            )
        }
    }
}

/** 滑动手势练习：只显示当前轴向（水平或垂直）的方向提示。 */
@Composable
fun SwipeGesturePracticeOverlay(
    horizontal: Boolean,
    hints: List<GestureHint>
) {
    val accent = LocalAppAccent.current
    // Only hints on the requested axis survive. For example, horizontal = true with UP, LEFT and
    // RIGHT hints keeps LEFT and RIGHT. If nothing matches, only the prompt pill is drawn.
    val filtered = hints.filter {
        if (horizontal) it.direction == GestureDirection.LEFT || it.direction == GestureDirection.RIGHT
        else it.direction == GestureDirection.UP || it.direction == GestureDirection.DOWN
    }
    // The dim is only 16% so the media underneath stays visible while the user practises dragging
    // it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.16f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The prompt pill is pinned 104dp below the top edge. Its text follows the same horizontal
        // flag as the filter above.
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 104.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xE61A2028))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Swipe, null, Modifier.size(19.dp), tint = accent)
            Spacer(Modifier.width(8.dp))
            Text(
                if (horizontal) "试试向左或向右滑动" else "很好，再试试上下滑动",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Each chip is aligned to the edge that matches its direction and then inset by a per-edge
        // padding. Two hints with the same direction would land on the same spot and overlap.
        filtered.forEach { hint ->
            DirectionGuideChip(
                hint,
                Modifier
                    .align(
                        when (hint.direction) {
                            GestureDirection.UP -> Alignment.TopCenter
                            GestureDirection.DOWN -> Alignment.BottomCenter
                            GestureDirection.LEFT -> Alignment.CenterStart
                            GestureDirection.RIGHT -> Alignment.CenterEnd
                        }
                    )
                    .then(
                        when (hint.direction) {
                            GestureDirection.UP -> Modifier.padding(top = 158.dp)
                            GestureDirection.DOWN -> Modifier.padding(bottom = 184.dp)
                            GestureDirection.LEFT -> Modifier.padding(start = 16.dp)
                            GestureDirection.RIGHT -> Modifier.padding(end = 16.dp)
                        }
                    ),
                compact = false,
                practice = true
            )
        }
    }
}

/** 在屏幕四边显示各方向手势的紧凑标签。 */
@Composable
fun GestureEdgeHints(
    hints: List<GestureHint>,
    modifier: Modifier = Modifier
) {
    // Same edge placement as the practice overlay, but with 6–8dp insets, compact chips and no
    // animation, so the labels hug the screen borders.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        hints.forEach { hint ->
            DirectionGuideChip(
                hint,
                Modifier
                    .align(when (hint.direction) {
                        GestureDirection.UP -> Alignment.TopCenter
                        GestureDirection.DOWN -> Alignment.BottomCenter
                        GestureDirection.LEFT -> Alignment.CenterStart
                        GestureDirection.RIGHT -> Alignment.CenterEnd
                    })
                    .then(when (hint.direction) {
                        GestureDirection.UP -> Modifier.padding(top = 8.dp)
                        GestureDirection.DOWN -> Modifier.padding(bottom = 8.dp)
                        GestureDirection.LEFT -> Modifier.padding(start = 6.dp)
                        GestureDirection.RIGHT -> Modifier.padding(end = 6.dp)
                    }),
                compact = true,
                practice = false
            )
        }
    }
}

// 方向标签：practice 时沿手势方向来回移动并闪烁
@Composable
private fun DirectionGuideChip(
    hint: GestureHint,
    modifier: Modifier,
    compact: Boolean = false,
    practice: Boolean = false
) {
    // The colour is chosen by exact label text. For example, a "删除" hint is drawn in coral, and
    // any unlisted label falls back to the accent.
    val accent = LocalAppAccent.current
    val color = when (hint.label) {
        "总览" -> Color(0xFF9D86F7)
        "归纳" -> warm
        "删除" -> coral
        else -> accent
    }
    val arrowIcon = when (hint.direction) {
        GestureDirection.UP -> Icons.Filled.ArrowDropUp
        GestureDirection.DOWN -> Icons.Filled.ArrowDropDown
        GestureDirection.LEFT -> Icons.AutoMirrored.Filled.ArrowBack
        GestureDirection.RIGHT -> Icons.AutoMirrored.Filled.ArrowForward
    }
    // The infinite transition is created only in practice mode. Progress runs 0→1 over 760ms and
    // reverses, so one full back-and-forth takes 1520ms. Switching practice off drops the
    // transition, and turning it back on restarts from 0.
    val progress = if (practice) {
        val infinite = rememberInfiniteTransition(label = "practice_direction_${hint.direction}")
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(760, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "practice_direction_progress"
        ).value
    } else 0f
    // Travel peaks at 10dp and is negated for LEFT and UP, so each chip moves outward along its
    // own direction. At progress 0.5 the chip is offset 5dp and its alpha is 0.72 + 0.14 = 0.86.
    val travel = 10f * progress
    val moved = if (!practice) Modifier else Modifier
        .offset(
            x = when (hint.direction) {
                GestureDirection.LEFT -> (-travel).dp
                GestureDirection.RIGHT -> travel.dp
                else -> 0.dp
            },
            y = when (hint.direction) {
                GestureDirection.UP -> (-travel).dp
                GestureDirection.DOWN -> travel.dp
                else -> 0.dp
            }
        )
        .alpha(0.72f + progress * 0.28f)

    // The caller's alignment and padding are applied before the animated offset, so the chip
    // oscillates around its padded resting position. The compact flag shrinks the corners,
    // padding, icon and font.
    Row(
        modifier = modifier
            .then(moved)
            .clip(RoundedCornerShape(if (compact) 10.dp else 14.dp))
            .background(Color(0xD91A2028))
            .padding(horizontal = if (compact) 8.dp else 11.dp, vertical = if (compact) 6.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(arrowIcon, null, modifier = Modifier.size(if (compact) 16.dp else 20.dp), tint = color)
        Spacer(Modifier.width(5.dp))
        Text(hint.label, color = color, fontSize = if (compact) 10.sp else 12.sp, fontWeight = FontWeight.Bold)
    }
}

// ── 手势提示行 ──
@Composable
private fun GestureHintRow(hints: List<GestureHint>) {
    // Every item in the row is tinted with the same accent, unlike the chips, which colour by
    // label.
    val accent = LocalAppAccent.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // SpaceEvenly spreads the items across the card width, whatever the number of hints.
        hints.forEach { hint ->
            GestureHintItem(hint, accent)
        }
    }
}

@Composable
private fun GestureHintItem(hint: GestureHint, color: Color) {
    // Each item owns its own transition, so items in one row animate independently. Each runs a
    // 1100ms tween that reverses.
    val transition = rememberInfiniteTransition(label = "gesture_pulse")
    val progress = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100), repeatMode = RepeatMode.Reverse),
        label = "progress"
    ).value
    // Travel is ±14dp at full progress, negative for UP and LEFT. At progress 1 a LEFT arrow sits
    // 14dp left of rest with alpha 1 − 0.45 = 0.55, so it fades as it moves.
    val travel = when (hint.direction) {
        GestureDirection.UP, GestureDirection.LEFT -> -14f * progress
        GestureDirection.DOWN, GestureDirection.RIGHT -> 14f * progress
    }
    val alpha = 1f - progress * 0.45f
    val icon = when (hint.direction) {
        GestureDirection.UP -> Icons.Filled.ArrowDropUp
        GestureDirection.DOWN -> Icons.Filled.ArrowDropDown
        GestureDirection.LEFT -> Icons.AutoMirrored.Filled.ArrowBack
        GestureDirection.RIGHT -> Icons.AutoMirrored.Filled.ArrowForward
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the axis that matches the direction receives the travel, so vertical arrows never
        // drift sideways and horizontal ones never drift up or down.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .alpha(alpha)
                .offset(
                    x = if (hint.direction == GestureDirection.LEFT || hint.direction == GestureDirection.RIGHT) travel.dp else 0.dp,
                    y = if (hint.direction == GestureDirection.UP || hint.direction == GestureDirection.DOWN) travel.dp else 0.dp
                ),
            tint = color
        )
        Spacer(Modifier.height(2.dp))
        Text(
            hint.label,
            color = Color(0xFFD6DAE8),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Backdrop colour for FeatureBubble: 55% black, darker than the 16% practice dim but lighter than
 * the 62% overview dim.
 */
private val HINT_OVERLAY = Color.Black.copy(alpha = 0.55f)
