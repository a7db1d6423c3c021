package com.jalnetra.photo.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.auth.MembershipBenefitCatalog
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteMembershipPlan
import com.jalnetra.photo.data.remote.RemoteRedeemResult
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.privacy.MembershipAgreementPage
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.Vip
import com.jalnetra.photo.ui.theme.vipFill
import com.jalnetra.photo.ui.util.noRippleClickable

private const val CONFIRM_ATTEMPTS = 5
private const val CONFIRM_INTERVAL_MS = 1500L
private const val DEFAULT_MEMBERSHIP_PLAN_CODE = "VIP_PERMANENT"

/**
 * Prefers the plan whose code matches DEFAULT_MEMBERSHIP_PLAN_CODE. Otherwise it takes the first
 * plan, and returns null only when the list is empty.
 */
private fun preferredMembershipPlanCode(plans: List<RemoteMembershipPlan>): String? {
    return plans.firstOrNull { it.code.isRecommendedMembershipPlan() }?.code ?: plans.firstOrNull()?.code
}

/**
 * A null code never matches, because comparing null with the non-null constant is false.
 */
private fun String?.isRecommendedMembershipPlan(): Boolean {
    return this.equals(DEFAULT_MEMBERSHIP_PLAN_CODE, ignoreCase = true)
}

@Composable
fun MembershipPage(
    onBack: () -> Unit,
    onLogin: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by AuthSessionStore.session.collectAsState()
    var plans by remember { mutableStateOf<List<RemoteMembershipPlan>>(emptyList()) }
    var benefits by remember { mutableStateOf(MembershipBenefitCatalog.fallback()) }
    var selectedCode by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var payError by remember { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showRedeem by remember { mutableStateOf(false) }
    var redeemSuccess by remember { mutableStateOf<RemoteRedeemResult?>(null) }
    var retryKey by remember { mutableStateOf(0) }
    var showAgreement by remember { mutableStateOf(false) }

    val user = session?.user
    // 永久会员（memberExpireAt 为空）不再显示套餐与支付栏；限时会员仍可续费。
    val isVipPermanent = user != null && user.isVip() && user.memberExpireAt.isNullOrBlank()
    // This is null when selectedCode matches no loaded plan, for example before loading ends or
    // after an empty list, and that disables the pay bar.
    val selectedPlan = plans.firstOrNull { it.code == selectedCode }
    val chrome = LocalThemeChrome.current

    // Keyed on retryKey, so each retry increments it to rerun the load. If the plan call fails,
    // the earlier plans and selection stay as they were. A benefits failure is silent and falls
    // back to the catalog. loading stays true until both calls return.
    LaunchedEffect(retryKey) {
        loading = true
        loadError = null
        runCatching { PhotoApi.membershipPlans() }
            .onSuccess {
                plans = it
                // Every reload resets the selection to the preferred plan and drops the user's
                // earlier pick. On an empty list this becomes null.
                selectedCode = preferredMembershipPlanCode(it)
            }
            .onFailure { loadError = it.message ?: "套餐加载失败" }
        benefits = runCatching { PhotoApi.membershipBenefits() }
            .getOrElse { MembershipBenefitCatalog.fallback() }
        loading = false
    }

    // The agreement replaces the whole page. The state above and the load effect are set up before
    // this return, so closing the agreement comes back with plans and selection intact.
    if (showAgreement) {
        // Back closes only the agreement instead of leaving the membership page.
        BackHandler { showAgreement = false }
        MembershipAgreementPage(onBack = { showAgreement = false })
        return
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .background(chrome.onBackground.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .noRippleClickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = chrome.onBackground
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("会员中心", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("解锁全部高级整理能力", color = chrome.muted, fontSize = 12.sp)
            }
            Row(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(vipFill(chrome))
                    .border(1.dp, Vip.copy(alpha = 0.20f), RoundedCornerShape(20.dp))
                    .noRippleClickable { openRedeem(context, session) { showRedeem = true } }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Rounded.CardGiftcard,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Vip
                )
                Spacer(Modifier.width(5.dp))
                Text("兑换码", color = Vip, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            MemberStatusCard(
                isVip = user?.isVip() == true,
                displayName = user?.displayName,
                memberExpireAt = user?.memberExpireAt,
                loggedIn = user != null,
                onLogin = if (user == null) onLogin else null
            )
            // Permanent members see no plans or pay bar, but the benefits section below still
            // shows.
            if (isVipPermanent) {
                Spacer(Modifier.height(24.dp))
                Text(
                    "你已拥有永久会员，无需再次购买。感谢一路以来的支持。",
                    color = chrome.muted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            } else {
            Spacer(Modifier.height(24.dp))
            SectionTitle("选择套餐")
            Spacer(Modifier.height(14.dp))

            // Order matters. The skeleton shows while loading, the error before the empty check,
            // and an empty list is offered a retry like a failure.
            if (loading) {
                repeat(3) { PlanSkeleton() }
            } else if (loadError != null) {
                // A delegated state var cannot be smart-cast, so the elvis only satisfies the
                // type. This branch is reached only when loadError is non-null.
                LoadFailed(loadError ?: "", onRetry = { retryKey++ })
            } else if (plans.isEmpty()) {
                LoadFailed("暂无可购买的套餐", onRetry = { retryKey++ })
            } else {
                plans.forEach { plan ->
                    PlanCard(
                        plan = plan,
                        selected = selectedCode == plan.code,
                        recommended = plan.code.isRecommendedMembershipPlan(),
                        onClick = { selectedCode = plan.code }
                    )
                }
            }
            }

            Spacer(Modifier.height(16.dp))
            MembershipBenefitSection(isVip = user?.isVip() == true, benefits = benefits)

            if (!isVipPermanent) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "支付完成后会员权益立即生效。如遇到账延迟，可稍后重新进入本页查看。",
                    color = chrome.muted.copy(alpha = 0.72f),
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        if (!isVipPermanent) {
        PayBar(
            plan = selectedPlan,
            error = payError,
            enabled = !loading && payError == null && selectedPlan != null,
            onAgreement = { showAgreement = true },
            onPay = {
                startPurchase(
                    plan = selectedPlan,
                    context = context,
                    scope = scope,
                    session = session,
                    setPayError = { payError = it }
                )
            }
        )
        }
    }

    if (showRedeem) {
        RedeemCodeDialog(
            accessToken = session?.accessToken,
            onDismiss = { showRedeem = false },
            onSuccess = { result ->
                // 兑换后直接更新本地 session
                AuthSessionStore.updateMembership(context, result.memberLevel, result.memberExpireAt)
                showRedeem = false
                redeemSuccess = result
            }
        )
    }

    redeemSuccess?.let { result ->
        val planPart = result.planName?.ifBlank { null } ?: "会员权益"
        val message = "$planPart 已到账。${memberExpireLabel(result.memberLevel, result.memberExpireAt)}"
        AppMessageDialog(
            title = "兑换成功",
            message = message,
            confirmText = "知道了",
            onConfirm = { redeemSuccess = null },
            onDismiss = { redeemSuccess = null },
            icon = Icons.Rounded.CheckCircle
        )
    }
}
