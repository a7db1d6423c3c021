package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.remote.RemoteMembershipPlan
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.vip

// Bottom payment bar: agreement link, plan price and duration, and the pay button.
@Composable
private fun PayBar(
    plan: RemoteMembershipPlan?,
    agreementLabel: String?,
    agreementChecked: Boolean,
    onToggleAgreement: () -> Unit,
    onPay: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val safePlan = plan
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 20.dp, end = 20.dp, bottom = 10.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(chrome.surface)
            .border(1.dp, chrome.surfaceBorder, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        MembershipAgreementLink(onToggleAgreement) // 协议
        Spacer(Modifier.height(8.dp))
        // 主行动：实付 + 价格 + 按钮
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the price group take all width left over, so the pay button keeps its
            // own width after the 16dp gap.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                Text(
                    "实付",
                    color = chrome.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 3.dp)
                )
                Text(
                    "¥",
                    color = vip,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 6.dp, bottom = 2.dp)
                )
                // With no plan selected the price shows "--" and the duration label below is left
                // out.
                Text(
                    plan?.let { yuan(it.priceCent) } ?: "--",
                    color = vip,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 26.sp,
                )
                if (safePlan != null) {
                    Text(
                        planDurationLabel(safePlan),
                        color = chrome.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 6.dp, bottom = 3.dp),
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            // The default label is used when agreementLabel is null. The third argument is true
            // only when a label was supplied.
            MembershipPayButton(
                agreementLabel ?: "支付宝支付",
                agreementChecked,
                agreementLabel != null,
                onPay,
            )
        }
    }
}

/**
 * Common terms get fixed labels. Any other month count falls back to the raw number, so 18 gives
 * "/ 18月".
 */
private fun planDurationLabel(plan: RemoteMembershipPlan): String = when (plan.durationMonths) {
    1 -> "/ 月"
    3 -> "/ 3月"
    6 -> "/ 半年"
    12 -> "/ 年"
    24 -> "/ 2年"
    else -> "/ ${plan.durationMonths}月"
}

/**
 * Integer split into yuan and cents, with cents padded to two digits: 1990 -> "19.90", 2000 ->
 * "20", 5 -> "0.05". Whole amounts drop the decimals.
 */
private fun yuan(cent: Long): String {
    val whole = cent / 100
    val rem = cent % 100
    return if (rem == 0L) "$whole" else "$whole.%02d".format(rem)
}
