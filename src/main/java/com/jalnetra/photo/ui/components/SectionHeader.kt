package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.R
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 分组标题；compact 用于首页卡片组之间的小标题。 */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    Text(
        text = title,
        modifier = modifier.padding(horizontal = 4.dp, vertical = if (compact) 2.dp else 6.dp),
        color = LocalThemeChrome.current.onBackground,
        fontSize = if (compact) 15.sp else 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** 顶部返回按钮。 */
@Composable
fun HeaderBackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val chrome = LocalThemeChrome.current
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(chrome.surface)
            .noRippleClickable(onBack),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = chrome.onBackground, modifier = Modifier.size(22.dp))
    }
}

/** 首页顶部的应用名。 */
@Composable
fun Brand(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(top = 12.dp, start = 4.dp)) {
        Text(
            text = stringResource(R.string.app_name),
            color = LocalThemeChrome.current.onBackground,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** 主题色开关。 */
@Composable
fun AppSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val chrome = LocalThemeChrome.current
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = LocalAppAccent.current,
            checkedThumbColor = chrome.onAccent,
            uncheckedTrackColor = chrome.onBackground.copy(alpha = 0.10f),
            uncheckedThumbColor = chrome.muted,
            uncheckedBorderColor = chrome.surfaceBorder,
        ),
    )
}
