package com.jalnetra.photo.ui.profile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.remote.RemoteMembershipPlan
import com.jalnetra.photo.ui.theme.localThemeChrome
import com.jalnetra.photo.ui.theme.vip
import com.jalnetra.photo.ui.theme.vipFill
import com.jalnetra.photo.ui.util.noRippleClickable

// One membership plan card: animated scale, border, name row with an
// optional best-value tag, description and price.
@Composable
private fun PlanCard(
    plan: RemoteMembershipPlan,
    selected: Boolean,
    bestValue: Boolean,
    onClick: () -> Unit
) {
    val chrome = localThemeChrome.current
    val shape = RoundedCornerShape(20.dp)
    // Unselected cards shrink slightly to 0.992, and the selected one animates back to full size
    // over 150 ms.
    val selectionScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.992f,
        animationSpec = tween(150),
        label = "planCardScale"
    )
    val borderColor = if (selected) vip.copy(alpha = 0.28f) else chrome.surfaceBorder
    // Modifier order matters here. The outer bottom padding comes first, so the gap between cards
    // stays outside the scaled, clipped, clickable area. Clipping comes before the background so
    // the fill follows the rounded shape. The inner padding comes last, so taps on it still count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .scale(selectionScale)
            .clip(shape)
            .background(if (selected) vipFill(chrome) else chrome.surface)
            .border(1.dp, borderColor, shape)
            .noRippleClickable(onClick)
            .padding(start = 14.dp, top = 15.dp, end = 16.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlanSelectionIndicator(selected = selected)
        Spacer(Modifier.width(12.dp))
        // The weight makes the name column take the remaining width, which keeps the price pinned
        // to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    plan.name,
                    color = chrome.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                if (bestValue) {
                    Spacer(Modifier.width(7.dp))
                    Text(
                        "最划算",
                        modifier = Modifier
                            .background(vipFill(chrome), RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = vip,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // A null or blank description falls back to the plan's duration label, so this line is
            // never empty.
            val shownDescription = plan.description?.takeIf { it.isNotBlank() } ?: planDurationLabel(plan)
            Text(
                shownDescription,
                color = chrome.muted.copy(alpha = 0.9f),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Both texts are bottom-aligned, and the small ¥ is lifted 2 dp so it sits near the
            // larger amount's baseline.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "¥",
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = vip,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    yuan(plan.priceCent),
                    color = vip,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
