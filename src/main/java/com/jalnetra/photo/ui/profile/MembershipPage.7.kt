package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.vip
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Radio-style marker. The ring shows vip when selected, else muted at 42% alpha.
 */
@Composable
private fun PlanSelectionIndicator(selected: Boolean) {
    val chrome = LocalThemeChrome.current
    Box(
        Modifier.size(20.dp).border(1.5.dp, if (selected) vip else chrome.muted.copy(0.42f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // A 10dp dot is half the 20dp ring and is centred by contentAlignment.
            Box(Modifier.size(10.dp).background(vip, CircleShape))
        }
    }
}

// Placeholder card shown while the plans are loading.
@Composable
private fun PlanSkeleton() {
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(20.dp)
    // The bottom padding sits outside the height, so each skeleton takes 94dp (12 + 82) and the
    // gap stays outside the clipped, bordered card.
    Box(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).height(82.dp)
            .clip(shape).background(Brush.linearGradient(listOf(chrome.surface, chrome.surfaceAlt)))
            .border(1.dp, chrome.surfaceBorder, shape),
    )
}

@Composable
private fun LoadFailed(message: String, onRetry: () -> Unit) {
    val chrome = LocalThemeChrome.current
    // Clip comes before background so the fill follows the rounded corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(chrome.surfaceAlt)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = chrome.danger, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // The click handler comes before the padding, so the whole 15dp by 8dp padded pill is
        // tappable, not just the icon and label.
        Row(
            Modifier.clip(RoundedCornerShape(11.dp))
                .background(chrome.onBackground.copy(0.08f))
                .noRippleClickable(onRetry)
                .padding(horizontal = 15.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the text beside it already names the action.
            Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(15.dp), tint = chrome.onBackground)
            Spacer(Modifier.width(6.dp))
            Text("重新加载", color = chrome.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
