package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.remote.RemoteMembershipBenefit
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.vip
import com.jalnetra.photo.ui.theme.vipFill

// The row that shows a single benefit with its icon, title, optional
// description and a check mark.
@Composable
private fun BenefitFeatureRow(benefit: RemoteMembershipBenefit) {
    val chrome = LocalThemeChrome.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 34dp tile holding a centered 17dp icon gives 8.5dp of fill on each side.
        Box(
            Modifier.size(34.dp).background(vipFill(chrome), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is left undescribed for accessibility because the title beside it carries
            // the meaning.
            Icon(
                benefitIcon(benefit.code),
                contentDescription = null,
                tint = vip,
                modifier = Modifier.size(17.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes all width left between the icon tile and the check mark, so long titles
        // wrap here instead of pushing the check off the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = benefit.title,
                color = chrome.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Whitespace-only descriptions count as empty, so the spacer and second text are
            // skipped together and the title sits vertically centered by itself.
            if (benefit.description.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = benefit.description,
                    color = chrome.muted.copy(alpha = 0.88f),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        // Every benefit row shows this check; nothing in the benefit controls it.
        Icon(
            Icons.Rounded.Check,
            contentDescription = null,
            tint = vip.copy(alpha = 0.7f),
            modifier = Modifier.size(16.dp),
        )
    }
}
