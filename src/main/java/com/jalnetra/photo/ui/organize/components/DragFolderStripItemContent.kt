/*
 * Renders one entry of a folder strip inside a lazy list: a path string or a null slot, shown as
 * an icon beside a name line and a parent line. A selected non-null entry is "claimed" and drives
 * a 140 ms emphasis weight from 0 to 1. That weight scales the row, shifts it, lifts its z-order
 * and blends its fill toward the accent. A null slot gets a different icon, fixed labels, and a
 * static tinted fill with a border that is stronger when selected.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * index must be a valid position in items, or items[index] throws. A null selectedIndex means no
 * entry is selected. horizontal switches between a fixed 116dp width and full width, and picks the
 * side that gets the null slot's extra padding.
 */
@Composable
internal fun DragFolderStripItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<String?>,
    selectedIndex: Int?,
    panelFill: Color,
    chrome: ThemeChrome,
    accent: Color,
    horizontal: Boolean,
    secondaryText: Color,
) {
    val item = items[index]
    val selected = selectedIndex == index
    val missing = item == null
    // Only non-null entries are claimed and animate. A selected null slot is marked by a stronger
    // static fill and border instead.
    val claimed = selected && item != null
    // While an entry is being deselected, the weight passes through values between 0 and 1, so
    // every effect below eases back rather than snapping.
    val emphasisWeight by animateFloatAsState(
        targetValue = if (claimed) 1f else 0f,
        animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing),
        label = "folderTargetEmphasis",
    )
    val shape = RoundedCornerShape(10.dp)
    // Alpha is forced to 1 so each composited fill is opaque even if panelFill is translucent.
    val panelFillOpaque = panelFill.copy(alpha = 1f)
    val baseFill = chrome.onBackground.copy(alpha = 0.05f).compositeOver(panelFillOpaque)
    val medalEmphasisFill = accent.copy(alpha = 0.14f).compositeOver(panelFillOpaque)
    Row(
        modifier = Modifier
            .then(if (missing) if (horizontal) Modifier.padding(end = 4.dp) else Modifier.padding(bottom = 4.dp) else Modifier)
            .then(if (horizontal) Modifier.width(116.dp) else Modifier.fillMaxWidth())
            .heightIn(min = 46.dp)
            .zIndex(
                when {
                    claimed -> 2f
                    // An entry that is fading out stays above its neighbours (1) while it shrinks.
                    // The claimed entry is drawn above everything (2).
                    emphasisWeight > 0f -> 1f
                    else -> 0f
                }
            )
            .graphicsLayer {
                // At full weight the scale is 1.105; at weight 0.5 it is 1.0525. Both axes scale
                // equally.
                scaleX = 1f + 0.105f * emphasisWeight
                scaleY = scaleX
                // At full weight the row moves 4.5dp left and 1dp up, scaled linearly by the
                // weight.
                translationX = -4.5.dp.toPx() * emphasisWeight
                translationY = -1.dp.toPx() * emphasisWeight
            }
            .clip(shape)
            .background(
                when {
                    // Null slots use a fixed accent tint at 0.22 when selected or 0.10 otherwise.
                    // Path entries blend between the neutral and accent fills by the weight.
                    missing && selected -> accent.copy(alpha = 0.22f).compositeOver(panelFillOpaque)
                    missing -> accent.copy(alpha = 0.10f).compositeOver(panelFillOpaque)
                    else -> lerp(baseFill, medalEmphasisFill, emphasisWeight)
                },
            )
            .then(
                when {
                    // Only null slots get a border, at near-full accent alpha when selected and
                    // faint otherwise.
                    missing && selected -> Modifier.border(1.dp, accent.copy(alpha = 0.9f), shape)
                    missing -> Modifier.border(1.dp, accent.copy(alpha = 0.25f), shape)
                    else -> Modifier
                },
            )
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { // 激活时在图标上叠加小 ✓ 标
        Box(modifier = Modifier.size(18.dp)) {
            Icon(
                imageVector = if (missing) Icons.Rounded.Tune else Icons.Rounded.Folder,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = accent,
            )
            if (claimed) {
                // The badge is offset 3dp right and 2dp down from the icon's bottom-end corner, so
                // it overhangs the 18dp box.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 3.dp, y = 2.dp)
                        .size(10.dp)
                        .background(accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = "",
                        modifier = Modifier.size(8.dp),
                        tint = Color.White,
                    )
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val fullPath = item // null 时显示"打开归纳弹窗"
            // "/a/b/c/" loses its trailing slash and yields "c". A path with no slash yields the
            // whole string, and null falls back to the fixed label.
            val name = fullPath?.trimEnd('/')?.substringAfterLast('/') ?: "打开归纳弹窗"
            // null 时用强调色和粗体醒目标识
            Text(
                text = name,
                color = if (missing) accent else chrome.onBackground,
                fontSize = if (missing) 10.sp else 12.sp,
                fontWeight = if (missing) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // For "/a/b/c/" this gives "/a/b". A path with no slash gives "" because of the
            // explicit default. A claimed entry always shows an empty line, and null shows the
            // fixed label.
            val parent = if (claimed) "" else fullPath?.trimEnd('/')?.substringBeforeLast('/', "") ?: "标签 · 更多操作"
            // 未配置或已激活时用强调色
            Text(
                text = parent,
                color = when { (missing || claimed) -> accent; else -> secondaryText },
                fontSize = 9.sp,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
