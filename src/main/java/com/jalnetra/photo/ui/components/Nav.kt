package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 底部导航：按 Tab 声明顺序排列，选中项用主题色。 */
@Composable
fun Nav(modifier: Modifier = Modifier, selected: Tab, onSelect: (Tab) -> Unit) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = modifier
            .padding(horizontal = 24.dp, vertical = 10.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(chrome.surface)
            .border(1.dp, chrome.surfaceBorder, shape)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tab.entries.forEach { tab ->
            Text(
                text = tab.label,
                modifier = Modifier.noRippleClickable { onSelect(tab) }.padding(horizontal = 12.dp, vertical = 4.dp),
                color = if (tab == selected) accent else chrome.muted,
                fontSize = 14.sp,
                fontWeight = if (tab == selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
