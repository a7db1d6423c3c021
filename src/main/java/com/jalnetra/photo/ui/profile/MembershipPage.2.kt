package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.remote.RemoteMembershipBenefits
import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.LocalThemeChrome

@Composable
private fun SectionTitle(title: String, subtitle: String? = null) {
    val chrome = LocalThemeChrome.current
    Column {
        Text(
            text = title,
            color = chrome.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // The spacer sits inside this check so that a missing subtitle leaves no gap.
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = chrome.muted.copy(alpha = 0.85f),
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun MembershipBenefitSection(owned: Boolean, benefits: RemoteMembershipBenefits) {
    val chrome = LocalThemeChrome.current
    // Items whose kind is "POLICY" in any letter case become policies, and every other item
    // becomes a feature, so each item lands in exactly one list.
    val features = benefits.items.filterNot { it.kind.equals("POLICY", ignoreCase = true) }
    val policies = benefits.items.filter { it.kind.equals("POLICY", ignoreCase = true) }
    // Returning before the title means an empty benefit list draws no header at all.
    if (features.isEmpty() && policies.isEmpty()) return

    SectionTitle(if (owned) "你已享有" else "开通后可享")
    if (features.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 20) {
            Column(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                features.forEachIndexed { index, benefit ->
                    BenefitFeatureRow(benefit)
                    // The divider goes only between rows, so a single feature gets none and the
                    // last row has none below it.
                    if (index < features.lastIndex) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .height(0.5.dp)
                                .background(chrome.surfaceBorder)
                        )
                    }
                }
            }
        }
    }
    // Policies render outside the card, each preceded by its own 10dp gap.
    for (benefit in policies) {
        Spacer(Modifier.height(10.dp))
        BenefitPolicyRow(benefit)
    }
}
