/*
 * Draws the three small VIP markers used on the photo UI: a pill-shaped badge and two corner
 * ribbons. The badge reads the current theme chrome to pick its fill, and its size and deep flags
 * only switch sizes, the icon and the colours. Each ribbon is a fixed-size clipped square holding
 * a horizontal bar that is too wide for it, pushed off-centre and turned 45°, so only a diagonal
 * strip across the square shows.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.vip
import com.jalnetra.photo.ui.theme.vipDeep
import com.jalnetra.photo.ui.theme.vipFill

/**
 * 胶囊形「VIP」徽标；deep 为 true 时使用实心 VIP 底色与深色文字，Tiny 尺寸不显示图标。
 */
@Composable
fun VipBadge(
    modifier: Modifier = Modifier,
    size: VipBadgeSize = VipBadgeSize.Regular,
    deep: Boolean = false,
) {
    // Read from the composition-local each recomposition, so the light fill follows the active
    // theme chrome; deep mode ignores it and uses the solid vip colour.
    val chrome = LocalThemeChrome.current
    val tiny = size == VipBadgeSize.Tiny
    val shape = RoundedCornerShape(50)
    // Unbounded wrapContentWidth lets the pill keep its natural width even when the caller gives
    // it a narrower slot, so the text is never squeezed. The padding comes after clip and
    // background so it sits inside the coloured shape.
    val containerModifier = modifier
        .wrapContentWidth(unbounded = true)
        .clip(shape)
        .background(if (deep) vip else vipFill(chrome))
        .padding(
            horizontal = if (tiny) 5.dp else 6.dp,
            vertical = if (tiny) 1.5.dp else 2.5.dp,
        )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = containerModifier,
    ) {
        // Tiny drops the 10 dp icon and 2 dp spacer, so Tiny content is just the 8 sp text inside
        // 5 dp by 1.5 dp padding.
        if (!tiny) {
            Icon(
                Icons.Rounded.WorkspacePremium,
                contentDescription = null,
                tint = if (deep) vipDeep else vip,
                modifier = Modifier.size(10.dp),
            )
            Spacer(Modifier.width(2.dp))
        }
        // softWrap false with maxLines 1 keeps "VIP" on one line. Together with the unbounded
        // width, it never breaks across lines.
        Text(
            text = "VIP",
            color = if (deep) vipDeep else vip,
            fontSize = if (tiny) 8.sp else 9.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
            lineHeight = 11.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * 角落的「VIP」斜角缎带。
 *
 * 用 graphicsLayer 的 45° 旋转 + requiredWidth 让缎带超出 `size` + `clip` 的容器，再由容器裁切。
 */
@Composable
fun VipCornerRibbon(modifier: Modifier = Modifier) {
    val ribbonLenDp = 50.dp
    val ribbonThickDp = 16.dp
    val ribbonOffsetDp = 7.dp

    // The outer clip is what trims the rotated bar. Without it the ends of the 50 dp strip would
    // draw outside the 40 dp square.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RectangleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // requiredWidth 50 overrides the 40 dp limit, and the overflow is centred, so the bar
        // spans x from -5 to 45 with its centre at (20, 8). The 7 dp offset moves the centre to
        // (27, 15). Rotating 45° about the layer centre gives the line y = x - 12, a strip cutting
        // off the top-right corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(x = ribbonOffsetDp, y = ribbonOffsetDp)
                .requiredWidth(ribbonLenDp)
                .height(ribbonThickDp)
                .graphicsLayer { rotationZ = 45f }
                .background(vip.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "VIP",
                color = Color.White,
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp,
                lineHeight = 10.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * 「限时活动」斜角缎带，结构与 [VipCornerRibbon] 相同，尺寸更大。
 */
@Composable
fun ActivityCornerRibbon(modifier: Modifier = Modifier) {
    val ribbonLenDp = 78.dp
    val ribbonThickDp = 18.dp
    val ribbonOffsetXDp = 12.dp
    val ribbonOffsetYDp = 11.dp

    // Same layout at a larger scale. The 78 dp bar in a 56 dp square spans -11 to 67 with its
    // centre at (28, 9). Offset by (12, 11), the centre lands at (40, 20), so the strip follows y
    // = x - 20 across the top-right corner.
    Box(
        modifier = modifier
            .size(56.dp)
            .clip(RectangleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(x = ribbonOffsetXDp, y = ribbonOffsetYDp)
                .requiredWidth(ribbonLenDp)
                .height(ribbonThickDp)
                .graphicsLayer { rotationZ = 45f }
                .background(vip.copy(alpha = 0.88f)),
            contentAlignment = Alignment.Center,
        ) {
            // The smaller 0.2 sp letter spacing keeps the four characters narrow enough for the
            // visible part of the strip.
            Text(
                text = "限时活动",
                color = Color.White,
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.2.sp,
                lineHeight = 10.sp,
                maxLines = 1,
            )
        }
    }
}
