package com.jalnetra.photo.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 搜索标签小块；已选用强调色底，未选用面板色。 */
@Composable
internal fun SearchTagChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    Text(
        if (selected) "$label ×" else label,
        color = if (selected) accent else chrome.onBackground,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) accent.copy(alpha = 0.14f) else chrome.surface)
            .noRippleClickable(onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
