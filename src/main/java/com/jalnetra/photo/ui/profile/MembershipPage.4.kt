package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.remote.RemoteMembershipBenefit
import com.jalnetra.photo.ui.theme.LocalThemeChrome

@Composable
private fun BenefitPolicyRow(benefit: RemoteMembershipBenefit) {
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(20.dp)
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(chrome.surface)
            .border(1.dp, chrome.surfaceBorder, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // Decorative only; the title beside it carries the meaning for screen readers. The 1dp top
        // padding sits inside the 18dp box, nudging the glyph down to line up with the title's
        // first line.
        Icon(
            imageVector = benefitIcon(benefit.code),
            contentDescription = null,
            tint = chrome.muted,
            modifier = Modifier.size(18.dp).padding(top = 1.dp),
        )
        Spacer(Modifier.width(10.dp))
        // Weight gives the text the remaining width, so long text wraps instead of pushing past
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(benefit.title, color = chrome.onBackground.copy(alpha = 0.88f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // With a blank description, both the spacer and the text are skipped, so a title-only
            // row has no trailing gap.
            if (benefit.description.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(benefit.description, color = chrome.muted, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
}

/**
 * Codes are matched exactly and case-sensitively; any code not listed, including a new one from
 * the server, falls back to a check mark rather than failing.
 */
private fun benefitIcon(code: String): ImageVector = when (code) {
    "DEVICE_LIMIT" -> Icons.Rounded.Devices
    "ON_THIS_DAY" -> Icons.Rounded.History
    "SIMILAR_PHOTO" -> Icons.Rounded.ImageSearch
    "DAILY_UNLIMITED" -> Icons.Rounded.AllInclusive
    "CUSTOM_GESTURE" -> Icons.Rounded.TouchApp
    "VIDEO_COMPRESSION" -> Icons.Rounded.VideoLibrary
    else -> Icons.Rounded.Check
}
