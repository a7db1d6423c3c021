package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** “仅星标”开关；开启时用强调色。 */
@Composable
internal fun StarredFolderFilter(onlyStarred: Boolean, onToggle: () -> Unit) {
    val tint = if (onlyStarred) LocalAppAccent.current else LocalThemeChrome.current.muted
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).noRippleClickable(onToggle).padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(if (onlyStarred) Icons.Rounded.Star else Icons.Rounded.StarBorder, null, Modifier.size(16.dp), tint = tint)
        Text("仅星标", color = tint, fontSize = 12.sp)
    }
}
