/*
 * Renders the membership center screen: a header with a redeem-code pill, the user's membership
 * status card, a plan list loaded from PhotoApi, a benefits section, and a bottom pay bar.
 * MembershipPage owns all screen state in remembered Compose state and reloads plans and benefits
 * whenever retryKey changes. Buying goes through startPurchase, which checks the session and the
 * hosting Activity before launching membershipPayment in the screen's coroutine scope. Redeeming a
 * code pushes the new level into AuthSessionStore, and because the page collects that session, the
 * status card and the permanent-member check recompose from it. confirmPayment polls the order
 * status endpoint for callers that need to wait for a paid result.
 */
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
import com.jalnetra.photo.ui.theme.vipFill
import com.jalnetra.photo.ui.util.noRippleClickable
import androidx.compose.foundation.layout.Arrangement
import com.jalnetra.photo.data.remote.RemoteMembershipBenefits
import com.jalnetra.photo.ui.components.GlassCard
import androidx.compose.material.icons.rounded.Check
import com.jalnetra.photo.data.remote.RemoteMembershipBenefit
import com.jalnetra.photo.ui.theme.vip
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.text.style.TextOverflow
import com.jalnetra.photo.ui.components.VipBadge
import com.jalnetra.photo.ui.components.VipBadgeSize
import com.jalnetra.photo.ui.theme.LocalAppAccent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.ui.draw.scale
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.remote.RemoteMembershipOrderStatus
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.util.DisplayLabels
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.auth.AuthSession
import java.util.Locale

private const val CONFIRM_ATTEMPTS = 5
private const val CONFIRM_INTERVAL_MS = 1500L
/**
 * Plan code treated as the recommended plan: it is preselected and carries the best-value tag. It
 * is compared without regard to case.
 */
private const val DEFAULT_MEMBERSHIP_PLAN_CODE = "VIP_PERMANENT"

/**
 * Picks the first plan whose code matches the recommended code, else the first plan, else null.
 * For codes [VIP_MONTH, vip_permanent] this returns vip_permanent; for [VIP_MONTH] it returns
 * VIP_MONTH; for an empty list it returns null.
 */
private fun preferredMembershipPlanCode(plans: List<RemoteMembershipPlan>): String? {
    return plans.firstOrNull { it.code.isRecommendedMembershipPlan() }?.code ?: plans.firstOrNull()?.code
}

/**
 * Uses Kotlin's nullable String.equals with ignoreCase, so a null receiver compares against a
 * non-null constant and yields false rather than throwing.
 */
private fun String?.isRecommendedMembershipPlan(): Boolean {
    return this.equals(DEFAULT_MEMBERSHIP_PLAN_CODE, ignoreCase = true)
}

/**
 * Screen entry point. onBack is wired to the header arrow; onLogin is used only as the status
 * card's click while no user is signed in.
 */
@Composable
fun MembershipPage(
    onBack: () -> Unit,
    onLogin: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Session is observed as state, so membership updates written to AuthSessionStore (for example
    // after a redeem) recompose the page and can flip isVipPermanent.
    val session by AuthSessionStore.session.collectAsState()
    var plans by remember { mutableStateOf<List<RemoteMembershipPlan>>(emptyList()) }
    var benefits by remember { mutableStateOf(MembershipBenefitCatalog.fallback()) }
    var selectedCode by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var payError by remember { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showRedeem by remember { mutableStateOf(false) }
    var redeemSuccess by remember { mutableStateOf<RemoteRedeemResult?>(null) }
    // Bumping this key restarts the LaunchedEffect below, which is how the retry buttons reload
    // plans and benefits.
    var retryKey by remember { mutableStateOf(0) }
    var showAgreement by remember { mutableStateOf(false) }
    // Kept as the MutableState holder itself, not delegated, because startPurchase receives the
    // holder and code running outside this composable can write it. A non-null value makes
    // startPurchase refuse a second purchase and makes the pay button show a spinner with this
    // text.
    val payingLabel = remember { mutableStateOf<String?>(null) }

    val user = session?.user
    // 永久会员（memberExpireAt 为空）不再显示套餐与支付栏；限时会员仍可续费。
    val isVipPermanent = user != null && user.isVip && user.memberExpireAt.isNullOrBlank()
    // Null whenever selectedCode matches no loaded plan, which leaves the pay bar showing "--" and
    // its button disabled.
    val selectedPlan = plans.firstOrNull { it.code == selectedCode }
    val chrome = LocalThemeChrome.current

    // Runs on first composition and again on each retryKey change. Plans and benefits load one
    // after the other, and loading stays true until both calls finish.
    LaunchedEffect(retryKey) {
        loading = true
        loadError = null
        // On failure the previous plans list is kept, but loadError takes priority in the UI, so
        // the error card is shown instead of stale plans.
        runCatching { PhotoApi.membershipPlans() }
            .onSuccess {
                plans = it
                // Each successful load resets the selection to the preferred plan, discarding any
                // earlier pick.
                selectedCode = preferredMembershipPlanCode(it)
            }
            .onFailure { loadError = it.message ?: "套餐加载失败" }
        // Benefit failures are never shown to the user: any exception falls back to the bundled
        // catalog, so the benefits section still renders offline.
        benefits = runCatching { PhotoApi.membershipBenefits() }
            .getOrElse { MembershipBenefitCatalog.fallback() }
        loading = false
    }

    // The agreement page replaces the whole screen rather than overlaying it. The state and the
    // effect above are declared before this return, so they survive while the agreement is open,
    // and the back gesture only closes the agreement.
    if (showAgreement) {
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
            // Redeem pill: openRedeem shows a toast to signed-out users and opens the dialog only
            // when a session exists.
            Row(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(vipFill(chrome))
                    .border(1.dp, vip.copy(alpha = 0.20f), RoundedCornerShape(20.dp))
                    .noRippleClickable { openRedeem(context, session) { showRedeem = true } }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Rounded.CardGiftcard,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = vip
                )
                Spacer(Modifier.width(5.dp))
                Text("兑换码", color = vip, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            // The card is clickable only while signed out, when it routes to onLogin; for
            // signed-in users it is static.
            MemberStatusCard(
                isMember = user?.isVip == true,
                nickname = user?.displayName,
                expireAt = user?.memberExpireAt,
                isLoggedIn = user != null,
                onClick = if (user == null) onLogin else null
            )
            // Permanent members get a thank-you note in place of the plan list; timed members and
            // non-members see plans so they can renew or buy.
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

            // The branches go in priority order: loading placeholders, then the load error, then
            // an empty list treated as a failure with a retry, then the plans.
            if (loading) {
                repeat(3) { PlanSkeleton() }
            } else if (loadError != null) {
                LoadFailed(loadError ?: "", onRetry = { retryKey++ })
            } else if (plans.isEmpty()) {
                LoadFailed("暂无可购买的套餐", onRetry = { retryKey++ })
            } else {
                plans.forEach { plan ->
                    PlanCard(
                        plan = plan,
                        selected = selectedCode == plan.code,
                        bestValue = plan.code.isRecommendedMembershipPlan(),
                        // A new pick clears the last payment error, which otherwise kept the pay
                        // bar disabled for good.
                        onClick = { selectedCode = plan.code; payError = null }
                    )
                }
            }
            }

            Spacer(Modifier.height(16.dp))
            // Shown regardless of membership; only the section title changes with the owned flag.
            MembershipBenefitSection(owned = user?.isVip == true, benefits = benefits)

            // The payment-delay hint is only relevant when the pay bar exists, so it follows the
            // same permanent-member condition.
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

        // No pay bar for permanent members. The button is enabled only after loading finishes with
        // no pay error and a plan is selected, so a failed purchase keeps it disabled until the
        // user picks a plan again.
        if (!isVipPermanent) {
        PayBar(
            plan = selectedPlan,
            agreementLabel = payingLabel.value,
            agreementChecked = !loading && payError == null && selectedPlan != null,
            onToggleAgreement = { showAgreement = true },
            error = payError,
            onPay = {
                startPurchase(
                    plan = selectedPlan,
                    context = context,
                    scope = scope,
                    session = session,
                    payingLabel = payingLabel,
                    setPayError = { payError = it }
                )
            }
        )
        }
    }

    // Shown over the page. The session store is updated before the dialog closes, so the status
    // card already reflects the new level when the success dialog appears.
    if (showRedeem) {
        RedeemCodeDialog(
            accessToken = session?.accessToken,
            onDismiss = { showRedeem = false },
            onRedeemed = { result ->
                // 兑换后直接更新本地 session
                AuthSessionStore.updateMembership(context, result.memberLevel, result.memberExpireAt)
                showRedeem = false
                redeemSuccess = result
            }
        )
    }

    // A non-null result drives the success dialog; both confirm and dismiss clear it, so it is
    // shown once per redeem.
    redeemSuccess?.let { result ->
        val planPart = result.planName?.ifBlank { null } ?: "会员权益"
        // The second half reuses the status label, so a permanent grant reads as permanent and a
        // timed one shows its cut-off.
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
    // Items whose kind is POLICY, in any case, are split off. Everything else, including items
    // with other or unknown kinds, counts as a feature.
    val features = benefits.items.filterNot { it.kind.equals("POLICY", ignoreCase = true) }
    val policies = benefits.items.filter { it.kind.equals("POLICY", ignoreCase = true) }
    // Nothing is drawn, not even the title, when the catalog has no items.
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
                // Hairline dividers go only between rows: with three features, dividers follow
                // indexes 0 and 1 but not the last row.
                features.forEachIndexed { index, benefit ->
                    BenefitFeatureRow(benefit)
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
    // Each policy gets its own bordered row below the feature card, separated by spacing instead
    // of dividers.
    for (benefit in policies) {
        Spacer(Modifier.height(10.dp))
        BenefitPolicyRow(benefit)
    }
}

// The row that shows a single benefit with its icon, title, optional
// description and a check mark.
@Composable
private fun BenefitFeatureRow(benefit: RemoteMembershipBenefit) {
    // The icon comes from the benefit code, so unknown codes still render with the default check
    // icon.
    val chrome = LocalThemeChrome.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).background(vipFill(chrome), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                benefitIcon(benefit.code),
                contentDescription = null,
                tint = vip,
                modifier = Modifier.size(17.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = benefit.title,
                color = chrome.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Blank descriptions are skipped together with their spacer, leaving a single-line
            // row.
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
        Icon(
            Icons.Rounded.Check,
            contentDescription = null,
            tint = vip.copy(alpha = 0.7f),
            modifier = Modifier.size(16.dp),
        )
    }
}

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
        Icon(
            imageVector = benefitIcon(benefit.code),
            contentDescription = null,
            tint = chrome.muted,
            modifier = Modifier.size(18.dp).padding(top = 1.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(benefit.title, color = chrome.onBackground.copy(alpha = 0.88f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            if (benefit.description.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(benefit.description, color = chrome.muted, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
}

/**
 * Maps known benefit codes to icons by exact, case-sensitive match; any other code, including a
 * lowercase one, gets the generic check icon.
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

// ==================== 会员状态卡片 ====================

@Composable
private fun MemberStatusCard(
    isMember: Boolean,
    nickname: String?,
    expireAt: String?,
    isLoggedIn: Boolean,
    onClick: (() -> Unit)? = null,
) {
    // Status card showing avatar, name and expiry label, with a tappable hint bar only when
    // onClick is given.
    val chrome = LocalThemeChrome.current
    // A null or blank nickname is replaced by an escaped fallback label, so the avatar letter and
    // name line always have text.
    val displayName = nickname?.takeIf { !it.isBlank() } ?: "\u767b\u5f55 / \u6ce8\u518c"
    // Members use the VIP color throughout the card; everyone else uses the app accent.
    val tint = if (isMember) vip else LocalAppAccent.current
    val shape = RoundedCornerShape(20.dp)
    // Hint text is chosen first by sign-in state, then by membership; it is shown only in the
    // bottom bar when the card is clickable.
    val hint = if (!isLoggedIn) {
        "\u767b\u5f55\u540e\u53ef\u8d2d\u4e70\u6216\u5151\u6362\u4f1a\u5458"
    } else if (isMember) {
        "\u67e5\u770b\u5f53\u524d\u4f1a\u5458\u6743\u76ca"
    } else {
        "\u5f00\u901a\u4f1a\u5458\uff0c\u89e3\u9501\u5168\u90e8\u9ad8\u7ea7\u80fd\u529b"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isMember) vipFill(chrome) else chrome.surface, shape)
            .border(1.dp, if (isMember) vip.copy(alpha = 0.2f) else chrome.surfaceBorder, shape)
            .then(if (onClick != null) Modifier.noRippleClickable(onClick) else Modifier),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 头像，会员时右下角显示徽章
            Box(
                modifier = Modifier.size(52.dp),
                contentAlignment = Alignment.BottomEnd,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(tint.copy(alpha = 0.1f), CircleShape)
                        .border(1.dp, tint.copy(alpha = 0.22f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Signed-out users see a person icon instead of a letter, since displayName
                    // then holds the fallback label rather than a real name.
                    if (!isLoggedIn) {
                        Icon(
                            Icons.Rounded.Person,
                            null,
                            modifier = Modifier.size(24.dp),
                            tint = tint,
                        )
                    } else {
                        // The first character of the display name stands in for an avatar image.
                        Text(
                            text = displayName.take(1),
                            color = tint,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The badge sits at the bottom-end of the 52dp box because of the box's content
                // alignment.
                if (isMember) {
                    VipBadge(size = VipBadgeSize.Tiny)
                }
            }

            Spacer(Modifier.width(13.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets the name shrink and ellipsize only when space
                    // runs out, keeping the not-activated tag visible beside long names.
                    Text(
                        text = displayName,
                        modifier = Modifier.weight(1f, fill = false),
                        color = chrome.onBackground,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The not-activated tag appears only for signed-in non-members; signed-out
                    // users get no tag.
                    if (isLoggedIn && !isMember) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "\u672a\u5f00\u901a",
                            modifier = Modifier
                                .border(1.dp, tint.copy(alpha = 0.42f), RoundedCornerShape(20.dp))
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                            color = tint,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                Spacer(Modifier.height(5.dp))

                Text(
                    text = memberExpireLabel(if (isMember) "VIP" else "FREE", expireAt),
                    color = if (isMember) vip else chrome.muted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 可点击时显示底部提示条
        if (onClick != null) {
            // Hint bar with a chevron, present only for clickable cards.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(tint.copy(alpha = 0.08f))
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = hint,
                    modifier = Modifier.weight(1f),
                    color = tint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                )
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = tint.copy(alpha = 0.75f),
                )
            }
        }
    }
}

// One membership plan card: animated scale, border, name row with an
// optional best-value tag, description and price.
@Composable
private fun PlanCard(
    plan: RemoteMembershipPlan,
    selected: Boolean,
    bestValue: Boolean,
    onClick: () -> Unit
) {
    // Plan row. Unselected cards are drawn at 0.992 scale and animate to full size over 150 ms
    // when picked, alongside the fill and border change.
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(20.dp)
    val selectionScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.992f,
        animationSpec = tween(150),
        label = "planCardScale"
    )
    val borderColor = if (selected) vip.copy(alpha = 0.28f) else chrome.surfaceBorder
    // The bottom padding is applied before scale and clip, so the 12dp gap between cards lies
    // outside the drawn background and is not part of the scaled card.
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
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    plan.name,
                    color = chrome.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // The tag is drawn only for the plan flagged as recommended by the caller.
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
            // Falls back to the duration label when the server description is null or blank.
            val shownDescription = plan.description?.takeIf { it.isNotBlank() } ?: planDurationLabel(plan)
            Text(
                shownDescription,
                color = chrome.muted.copy(alpha = 0.9f),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "¥",
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = vip,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Price arrives in cents and is formatted by yuan, so 1990 shows as 19.90 and 3000
                // as 30.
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

@Composable
private fun PlanSelectionIndicator(selected: Boolean) {
    val chrome = LocalThemeChrome.current
    Box(
        Modifier.size(20.dp).border(1.5.dp, if (selected) vip else chrome.muted.copy(0.42f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Box(Modifier.size(10.dp).background(vip, CircleShape))
        }
    }
}

// Placeholder card shown while the plans are loading.
@Composable
private fun PlanSkeleton() {
    // The fixed 82dp height and 12dp bottom gap keep the three placeholders close to the stacked
    // plan cards they stand in for.
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(20.dp)
    Box(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).height(82.dp)
            .clip(shape).background(Brush.linearGradient(listOf(chrome.surface, chrome.surfaceAlt)))
            .border(1.dp, chrome.surfaceBorder, shape),
    )
}

@Composable
private fun LoadFailed(message: String, onRetry: () -> Unit) {
    val chrome = LocalThemeChrome.current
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
        Row(
            Modifier.clip(RoundedCornerShape(11.dp))
                .background(chrome.onBackground.copy(0.08f))
                .noRippleClickable(onRetry)
                .padding(horizontal = 15.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(15.dp), tint = chrome.onBackground)
            Spacer(Modifier.width(6.dp))
            Text("重新加载", color = chrome.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// Bottom payment bar: agreement link, plan price and duration, and the pay button.
@Composable
private fun PayBar(
    plan: RemoteMembershipPlan?,
    agreementLabel: String?,
    agreementChecked: Boolean,
    onToggleAgreement: () -> Unit,
    onPay: () -> Unit,
    error: String? = null,
) {
    val chrome = LocalThemeChrome.current
    // Copied to a local before the nullable check used for the duration label.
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
        // The agreement link is always shown, even when no plan is selected.
        MembershipAgreementLink(onToggleAgreement) // 协议
        // The purchase error, if any, goes directly under the agreement line in the danger color.
        error?.let { Text(it, color = chrome.danger, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) }
        Spacer(Modifier.height(8.dp))
        // 主行动：实付 + 价格 + 按钮
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
                // Without a plan the price shows "--" and the duration label is left out.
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
            // Positional arguments: the in-progress label (or the default payment label) becomes
            // the button text, agreementChecked sets whether the button is styled active and
            // clickable, and a non-null in-progress label shows the spinner and blocks clicks.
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
 * Solid pay button with no border; clickable only when [isVip] and not [loading].
 * Non-VIP state uses solid surfaceAlt.
 */
@Composable
private fun MembershipPayButton(
    label: String,
    isVip: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    // Both background and text color follow the active flag alone; the spinner is drawn with
    // onAccent whatever the background.
    val bg = if (isVip) vip else chrome.surfaceAlt
    val textColor = when {
        isVip -> chrome.onAccent
        else -> chrome.muted.copy(alpha = 0.55f)
    }
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (isVip && !loading) Modifier.noRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = chrome.onAccent,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                label,
                modifier = Modifier.padding(horizontal = 18.dp),
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * Centered agreement line below the pay button; only the agreement title is a clickable link.
 */
@Composable
private fun MembershipAgreementLink(onClick: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val linkColor = vip.copy(alpha = 0.95f)
    // Only the bracketed title carries a LinkAnnotation, so taps on the lead-in text do nothing;
    // the link handler just forwards to onClick.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = chrome.muted.copy(alpha = 0.82f), fontSize = 11.sp)) {
            append("支付前可查阅 ")
        }
        withLink(
            LinkAnnotation.Clickable(
                tag = "membership",
                linkInteractionListener = { onClick() },
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium,
                        textDecoration = TextDecoration.Underline,
                        fontSize = 11.sp,
                    ),
                ),
            ),
        ) {
            append("《会员服务协议》")
        }
    }
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        lineHeight = 15.sp,
    )
}

@Composable
private fun RedeemCodeDialog(
    accessToken: String?,
    onDismiss: () -> Unit,
    onRedeemed: (RemoteRedeemResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Outside taps and the dialog's own close are both ignored while busy, so the dialog cannot be
    // dismissed mid-request.
    Dialog(onDismissRequest = { if (!busy.value) onDismiss() }) {
        AppDialogSurface(
            title = "使用兑换码",
            message = "输入兑换码即可开通对应会员，不区分大小写",
            icon = Icons.Rounded.CardGiftcard,
            onDismiss = { if (!busy.value) onDismiss() },
            content = redeemCodeField(code, busy, message),
            actions = { RedeemCodeDialogActions(accessToken, scope, onRedeemed, onDismiss, busy, code, message) },
        )
    }
}

// 下单后轮询服务端订单状态：已支付即返回，否则返回最后一次查到的状态。
internal suspend fun confirmPayment(accessToken: String, orderNo: String): RemoteMembershipOrderStatus? {
    var last: RemoteMembershipOrderStatus? = null
    // Up to five queries with 1500 ms between them: the first runs immediately, so the total
    // waiting is at most 4 × 1500 = 6000 ms plus request time.
    repeat(5) { attempt ->
        if (attempt > 0) delay(1500)
        // A failed request counts as an attempt but does not overwrite the last good status.
        val result = runCatching { PhotoApi.membershipOrderStatus(accessToken, orderNo) }.getOrNull()
        if (result != null) {
            last = result
            // Returns as soon as a paid status is seen; otherwise the loop keeps the newest unpaid
            // status and returns it after the last attempt, or null if every request failed.
            if (result.paid) return result
        }
    }
    return last
}

/**
 * Builds the status line: any level other than VIP (case-insensitive) gets the upgrade prompt, VIP
 * with no expiry reads as permanent, and otherwise the expiry string is cut to its first 10
 * characters, keeping the date part of a timestamp such as yyyy-MM-ddTHH:mm:ss.
 */
fun memberExpireLabel(memberLevel: String, memberExpireAt: String?): String {
    return if (!memberLevel.equals("VIP", true)) {
        "升级会员解锁全部高级能力"
    } else if (memberExpireAt.isNullOrBlank()) {
        "已开通永久会员"
    } else {
        "有效期至 ${memberExpireAt.take(10)}"
    }
}

/**
 * Formats cents as yuan: whole amounts drop the decimals (3000 becomes 30) and others keep two
 * places (1990 becomes 19.90), using the China locale so the decimal mark is a dot.
 */
private fun yuan(cents: Long): String {
    return if (cents % 100L == 0L) {
        "${cents / 100L}"
    } else {
        String.format(Locale.CHINA, "%.2f", cents / 100.0)
    }
}

/**
 * Delegates to the shared label helper with the plan's duration type and day count.
 */
private fun planDurationLabel(plan: RemoteMembershipPlan): String {
    return DisplayLabels.durationType(plan.durationType, plan.durationDays)
}

/** 打开兑换码弹窗；未登录时只提示先登录。 */
private fun openRedeem(context: Context, session: AuthSession?, open: () -> Unit) {
    if (session == null) Toast.makeText(context, "请先登录后再兑换", Toast.LENGTH_SHORT).show() else open()
}

/**
 * 购买所选套餐：清掉上次的错误，未登录或找不到 Activity 时只记下错误；
 * 其余交给 membershipPayment（下单、支付宝、向服务端确认）。
 */
private fun startPurchase(
    plan: RemoteMembershipPlan?,
    context: Context,
    scope: CoroutineScope,
    session: AuthSession?,
    payingLabel: MutableState<String?>,
    setPayError: (String?) -> Unit,
) {
    // Does nothing without a plan, or while a payment is already running, which is indicated by a
    // non-null paying label.
    if (plan == null || payingLabel.value != null) return
    setPayError(null)
    // `return setPayError(...)` records the message and returns Unit in one expression; nothing is
    // launched without an access token.
    val token = session?.accessToken ?: return setPayError("请先登录后再购买")
    // Payment needs an Activity, so a Context that is not backed by one ends here with an error.
    val activity = context.findActivity() ?: return setPayError("支付暂未开放")
    scope.launch { membershipPayment(context, activity, token, payingLabel, plan) }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity; it returns null
 * when it hits a Context that is neither.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
