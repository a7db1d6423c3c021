/*
 * Draws a small translucent pill marking a motion photo, with an icon and the word LIVE on a dark
 * rounded background and a faint white outline. The caller's modifier comes first in the chain, so
 * any size or position it sets wraps the clipped, padded badge.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MotionPhotosOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LivePhotoBadge(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    // Clip comes before background so the fill takes the rounded corners, the border reuses the
    // same shape, and padding comes last so it insets only the content.
    Row(
        modifier = modifier
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.46f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .padding(horizontal = 7.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accessibility services announce this content description for the icon.
        Icon(
            imageVector = Icons.Rounded.MotionPhotosOn,
            contentDescription = "实况照片",
            modifier = Modifier.size(14.dp),
            tint = Color.White.copy(alpha = 0.95f),
        )
        Spacer(Modifier.width(4.dp))
        // Turning off font padding and fixing the line height keeps the 10sp text near the 14dp
        // icon's height, so vertical centering looks even.
        Text(
            text = "LIVE",
            color = Color.White.copy(alpha = 0.95f),
            style = TextStyle(
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
                lineHeight = 12.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
