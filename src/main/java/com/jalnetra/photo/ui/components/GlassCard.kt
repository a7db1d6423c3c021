package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.theme.CardCorner
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/** 主题面板卡片：面板底色加一圈细边框，内容纵向排列。 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Int = CardCorner,
    radiusDp: Int = cornerRadius,
    content: @Composable ColumnScope.() -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(radiusDp.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(chrome.surface)
            .border(1.dp, chrome.surfaceBorder, shape),
        content = content,
    )
}

/** 普通面板：无边框时只铺底色；border 为 null 表示不描边。 */
@Composable
fun AppSurface(
    modifier: Modifier = Modifier,
    border: Color? = null,
    cornerRadius: Int = CardCorner,
    content: @Composable BoxScope.() -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(cornerRadius.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(chrome.surface)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier),
        content = content,
    )
}
