/*
 * Runs a first-run flow through several stages: privacy consent, an in-app page for the legal
 * texts, a media permission prompt, and a paged usage guide. FirstLaunchOnboarding holds the
 * current stage in one state variable and picks which page to show from it. Each page reports back
 * only through callbacks, so all stage changes happen in one place. Permission results arrive from
 * outside as a changing integer token. The media stage compares that token with a copy taken when
 * it made the request, which tells it the system dialog has returned. PrimaryButton and
 * SecondaryButton give every page the same full-width buttons.
 */
package com.jalnetra.photo.ui.onboarding

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FolderCopy
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Swipe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.MediaAccessState
import com.jalnetra.photo.data.remote.DeviceRegistrationManager
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.privacy.LegalUrls
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.warm
import com.jalnetra.photo.ui.util.noRippleClickable
import kotlinx.coroutines.launch

/**
 * Entry composable of the flow. Its stage, waiting and web-page fields are remembered, so they
 * survive recomposition but reset if this composable leaves composition. onComplete is reached
 * only from the usage guide, and onDeclinePrivacy only from the privacy page's exit dialog. For
 * mediaPermissionResultToken, only whether it differs from the stored snapshot matters here, never
 * its actual value.
 */
@Composable
fun FirstLaunchOnboarding(
    mediaAccess: MediaAccessState,
    mediaPermissionResultToken: Int,
    onRequestMediaAccess: () -> Unit,
    onDeclinePrivacy: () -> Unit,
    onComplete: () -> Unit
) {
    // Starting at PRIVACY means consent is asked before the media prompt or the guide can appear.
    var stage by remember { mutableStateOf(OnboardingStage.PRIVACY) }
    var waitingForMedia by remember { mutableStateOf(false) }
    // Snapshot of the token from the last request. It starts from the current token, so a value
    // already present at first composition is not mistaken for a fresh result.
    var mediaRequestToken by remember { mutableIntStateOf(mediaPermissionResultToken) }
    // Set by the privacy page just before it switches to WEB_VIEW, together with webTitle. It
    // stays empty until a legal link is tapped.
    var webUrl by remember { mutableStateOf("") }
    var webTitle by remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The effect is keyed on both the token and the waiting flag, so it reruns when a new result
    // arrives and also when waiting is switched on. Example: the snapshot is 3 and the request's
    // result raises the token to 4. The rerun sees 4 != 3, clears waiting and moves to GUIDE,
    // whether access was granted or not.
    LaunchedEffect(mediaPermissionResultToken, waitingForMedia) {
        if (waitingForMedia && mediaPermissionResultToken != mediaRequestToken) {
            waitingForMedia = false
            stage = OnboardingStage.GUIDE
        }
    }

    // The system-bar paddings keep every stage clear of the status and navigation bars.
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        when (stage) {
            // PrivacyPage keeps its checkbox state in its own remember. Moving to WEB_VIEW and
            // back therefore recreates it and clears the tick.
            OnboardingStage.PRIVACY -> PrivacyPage(
                onAgree = {
                    scope.launch { DeviceRegistrationManager.recordActive(context.applicationContext) }
                    stage = OnboardingStage.MEDIA
                },
                onDecline = onDeclinePrivacy,
                onOpenWebPage = { url, title ->
                    webUrl = url
                    webTitle = title
                    stage = OnboardingStage.WEB_VIEW
                }
            )

            // Back always returns to PRIVACY, since that is the only stage that opens a web page
            // here.
            OnboardingStage.WEB_VIEW -> WebViewerPage(
                title = webTitle,
                url = webUrl,
                onBack = { stage = OnboardingStage.PRIVACY }
            )

            // hasAnyAccess decides both the button label and what a tap does. If some access
            // already exists, no request is made and the flow just moves on.
            OnboardingStage.MEDIA -> PermissionGuidePage(
                icon = Icons.Rounded.PhotoLibrary,
                iconColor = LocalAppAccent.current,
                title = "访问照片与视频",
                description = "轻相册需要读取设备中的照片和视频，才能为你提供整理、查重、收藏和视频压缩功能。",
                details = listOf(
                    "媒体内容只在设备本地处理，不会上传",
                    "Android 14+ 可选择仅授权部分照片和视频",
                    "你可以随时在手机系统设置里关闭此权限"
                ),
                primaryText = if (mediaAccess.hasAnyAccess) "继续" else "授权访问",
                waiting = waitingForMedia,
                onPrimaryClick = {
                    if (mediaAccess.hasAnyAccess) {
                        stage = OnboardingStage.GUIDE
                    } else {
                        // The token is copied before the request is fired, so the effect above
                        // reacts only to a token change that comes after this tap. Setting
                        // waitingForMedia also reruns the effect. That rerun finds the tokens
                        // equal and does nothing until a result arrives.
                        mediaRequestToken = mediaPermissionResultToken
                        waitingForMedia = true
                        onRequestMediaAccess()
                    }
                },
                secondaryText = "暂不授权",
                onSecondaryClick = {
                    // 暂不授权时不阻断引导，直接进入使用说明。
                    stage = OnboardingStage.GUIDE
                }
            )

            // The guide is the last stage; leaving it is up to the caller through onComplete.
            OnboardingStage.GUIDE -> UsageGuidePage(onComplete = onComplete)
        }
    }
}

/**
 * Consent page. The primary button stays disabled until the checkbox row is ticked, and tapping it
 * while disabled shows a toast instead. "Decline" does not leave directly; it opens a dialog, and
 * only that dialog's exit button calls onDecline.
 */
@Composable
private fun PrivacyPage(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onOpenWebPage: (url: String, title: String) -> Unit
) {
    val accent = LocalAppAccent.current
    val ui = LocalThemeChrome.current
    val context = LocalContext.current
    var agreed by remember { mutableStateOf(false) }
    var showDeclineDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight(1f) gives the scrolling content all the height left after the buttons. The
        // buttons stay pinned at the bottom while long text scrolls above them.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(accent.copy(alpha = 0.14f), RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Security, null, Modifier.size(34.dp), tint = accent)
            }
            Spacer(Modifier.height(20.dp))
            Text("欢迎使用轻相册", color = ui.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "整理相册前，先和你确认几项保护你数据的约定",
                color = ui.muted,
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
            Spacer(Modifier.height(20.dp))
            GlassCard(Modifier.fillMaxWidth(), radiusDp = 22) {
                firstLaunchPrivacyContent()
            }
            Spacer(Modifier.height(16.dp))
            // The whole row toggles agreed, so the label acts as part of the checkbox. The two
            // link texts inside it carry their own click handlers.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClickable { agreed = !agreed }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Hand-drawn checkbox. Its border and fill both switch to the accent colour when
                // agreed is true, and the white check icon appears only then.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.5.dp, if (agreed) accent else ui.muted, RoundedCornerShape(7.dp))
                        .background(if (agreed) accent else Color.Transparent, RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    if (agreed) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(15.dp), tint = Color.White)
                    }
                }
                Spacer(Modifier.size(10.dp))
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text("我已阅读并同意", color = ui.onBackground, fontSize = 13.sp, lineHeight = 18.sp)
                    Text(
                        "《服务协议》",
                        color = accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        modifier = Modifier
                            .noRippleClickable {
                                // The parent receives the URL constant and a page title, stores
                                // both and switches to WEB_VIEW.
                                onOpenWebPage(LegalUrls.TERMS, "服务协议")
                            }
                            .padding(2.dp)
                    )
                    Text("和", color = ui.onBackground, fontSize = 13.sp, lineHeight = 18.sp)
                    Text(
                        "《隐私政策》",
                        color = accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        modifier = Modifier
                            .noRippleClickable {
                                onOpenWebPage(LegalUrls.PRIVACY, "隐私政策")
                            }
                            .padding(2.dp)
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // enabled follows agreed. onDisabledClick is passed, so the button stays tappable while
        // disabled and explains why it cannot proceed.
        PrimaryButton(
            text = "同意并继续",
            enabled = agreed,
            onDisabledClick = {
                Toast.makeText(context, "请先阅读并同意服务协议和隐私政策", Toast.LENGTH_SHORT).show()
            }
        ) {
            onAgree()
        }
        Spacer(Modifier.height(9.dp))
        SecondaryButton("不同意") {
            showDeclineDialog = true
        }
        Spacer(Modifier.height(16.dp))
    }

    // onConfirm and onDismiss only close the dialog. onDismissButton closes it and then calls
    // onDecline, so leaving needs that explicit choice.
    if (showDeclineDialog) {
        AppMessageDialog(
            title = "还差最后一步",
            message = "同意《服务协议》与《隐私政策》后，就可以开始使用轻相册了。如果还有顾虑，可以先看看协议内容，或选择退出。",
            confirmText = "我再想想",
            onConfirm = { showDeclineDialog = false },
            onDismiss = { showDeclineDialog = false },
            dismissText = "退出应用",
            onDismissButton = {
                showDeclineDialog = false
                onDecline()
            },
            icon = Icons.Rounded.Security
        )
    }
}

/**
 * Bullet row used for summary text. The 6dp dot is pushed down 6dp so it sits near the middle of
 * the first text line, given the 19sp line height.
 */
@Composable
internal fun PrivacySummary(text: String) {
    val ui = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(6.dp)
                .background(accent, CircleShape)
        )
        Spacer(Modifier.size(10.dp))
        Text(text, color = ui.onBackground.copy(alpha = 0.84f), fontSize = 12.sp, lineHeight = 19.sp)
    }
}

/**
 * Reusable permission screen. Every detail row shows the same Security icon, whatever its text.
 * While waiting is true, the primary label changes to a waiting message and both buttons ignore
 * taps. No second request or skip can start while the system dialog is open.
 */
@Composable
private fun PermissionGuidePage(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    description: String,
    details: List<String>,
    primaryText: String,
    waiting: Boolean,
    onPrimaryClick: () -> Unit,
    secondaryText: String,
    onSecondaryClick: () -> Unit
) {
    val ui = LocalThemeChrome.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(28.dp))
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .background(iconColor.copy(alpha = 0.14f), RoundedCornerShape(30.dp))
                    .border(1.dp, iconColor.copy(alpha = 0.25f), RoundedCornerShape(30.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, Modifier.size(44.dp), tint = iconColor)
            }
            Spacer(Modifier.height(26.dp))
            Text(title, color = ui.onBackground, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                description,
                color = ui.muted,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            GlassCard(Modifier.fillMaxWidth(), radiusDp = 20) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                    // Detail rows are laid out in list order, 13dp apart. An empty list leaves
                    // just the card's padding.
                    details.forEach { detail ->
                        Row(verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.size(21.dp).background(iconColor.copy(alpha = 0.16f), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Rounded.Security, null, Modifier.size(13.dp), tint = iconColor)
                            }
                            Spacer(Modifier.size(10.dp))
                            Text(detail, color = ui.onBackground.copy(alpha = 0.84f), fontSize = 12.sp, lineHeight = 19.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // The label is swapped here rather than by the caller. The caller only passes its own text
        // and the waiting flag.
        PrimaryButton(if (waiting) "等待系统授权…" else primaryText) {
            if (!waiting) onPrimaryClick()
        }
        Spacer(Modifier.height(9.dp))
        SecondaryButton(secondaryText) {
            if (!waiting) onSecondaryClick()
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Usage guide of three pages, each with its own accent colour, a page indicator and buttons that
 * either go to the next page or finish the flow.
 */
@Composable
private fun UsageGuidePage(onComplete: () -> Unit) {
    val accent = LocalAppAccent.current
    val ui = LocalThemeChrome.current
    val danger = ui.danger
    // The list is remembered with accent and danger as keys, so it is rebuilt only when one of
    // those colours changes. warm is not a key, so a change to it alone would not rebuild the
    // list.
    val guides = remember(accent, danger) {
        listOf(
            GuideItem(
                Icons.Rounded.Swipe,
                "滑动即可整理",
                "一张一张做决定，整理不再有压力",
                listOf("左右滑动保留或删除", "上滑查看当前范围总览", "下滑归纳到文件夹"),
                accent
            ),
            GuideItem(
                Icons.Rounded.FolderCopy,
                "归纳与总览",
                "需要时再进入更完整的管理模式",
                listOf("创建多级照片或视频文件夹", "总览支持四列网格与批量操作", "重新整理会从第一项重新开始"),
                warm
            ),
            GuideItem(
                Icons.Rounded.DeleteOutline,
                "删除更安心",
                "默认开启应用回收站模式",
                listOf("标记删除后先进入应用回收站", "恢复或删除由你决定", "可在“我的”页面调整设置"),
                danger
            )
        )
    }
    // The page count is read through a lambda, so it follows the size of the remembered list.
    val pager = rememberPagerState(pageCount = { guides.size })
    val scope = rememberCoroutineScope()

    // beyondViewportPageCount = 1 keeps one page composed on each side of the visible ones. A
    // neighbouring page is therefore already laid out when a swipe starts.
    HorizontalPager(
        state = pager,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
        pageSpacing = 8.dp
    ) { page ->
        val current = guides[page]
        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(28.dp))
                // Each page draws its own indicator row. The dot whose index equals this page is
                // widened to 24dp and tinted with the page's colour; the others stay 7dp dots in
                // the surface colour. Example: on page 1 of 3, the middle dot is 24 by 7dp and
                // coloured warm.
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    guides.indices.forEach { index ->
                        Box(
                            modifier = Modifier
                                .size(width = if (index == page) 24.dp else 7.dp, height = 7.dp)
                                .background(
                                    when {
                                        index == page -> current.color
                                        else -> ui.surface
                                    },
                                    CircleShape
                                )
                        )
                    }
                }
                Spacer(Modifier.height(30.dp))
                Box(
                    modifier = Modifier
                        .size(112.dp)
                        .background(current.color.copy(alpha = 0.14f), RoundedCornerShape(36.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(current.icon, null, Modifier.size(54.dp), tint = current.color)
                }
                Spacer(Modifier.height(28.dp))
                Text(current.title, color = ui.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(9.dp))
                Text(current.description, color = ui.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))
                GlassCard(Modifier.fillMaxWidth(), radiusDp = 20) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                        current.points.forEach { bullet ->
                            Row(verticalAlignment = Alignment.Top) {
                                Box(
                                    Modifier
                                        .padding(top = 6.dp)
                                        .size(6.dp)
                                        .background(current.color, CircleShape)
                                )
                                Spacer(Modifier.size(10.dp))
                                Text(
                                    bullet,
                                    color = ui.onBackground.copy(alpha = 0.84f),
                                    fontSize = 12.sp,
                                    lineHeight = 19.sp
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            // Both the label and the action depend on whether this is the last page. On pages 0
            // and 1, the tap animates to page + 1; on page 2 it calls onComplete.
            PrimaryButton(if (page == guides.lastIndex) "开始使用轻相册" else "下一步") {
                if (page == guides.lastIndex) {
                    onComplete()
                } else {
                    // 用协程驱动分页器滚动到下一页。
                    scope.launch { pager.animateScrollToPage(page + 1) }
                }
            }
            // On the last page, the skip button is replaced by a 53dp spacer that stands in for
            // the 9dp gap plus the button. This keeps the primary button at roughly the same
            // height on every page.
            if (page < guides.lastIndex) {
                Spacer(Modifier.height(9.dp))
                SecondaryButton("跳过引导") { onComplete() }
            } else {
                Spacer(Modifier.height(53.dp))
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A disabled button gets a translucent surface background and faded muted text. The click modifier
 * is attached only when the button is enabled or a disabled handler exists; otherwise the box
 * handles no taps. When enabled is false and onDisabledClick is set, a tap calls only
 * onDisabledClick, never onClick.
 */
@Composable
private fun PrimaryButton(text: String, enabled: Boolean = true, onDisabledClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val accent = LocalAppAccent.current
    val ui = LocalThemeChrome.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (enabled) accent else ui.surface.copy(alpha = 0.72f), RoundedCornerShape(17.dp))
            .then(if (enabled || onDisabledClick != null) Modifier.noRippleClickable { if (enabled) onClick() else onDisabledClick?.invoke() } else Modifier)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) ui.onAccent else ui.muted.copy(alpha = 0.58f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Always clickable, with no enabled state. Callers guard their own actions, as PermissionGuidePage
 * does with waiting.
 */
@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit) {
    val ui = LocalThemeChrome.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ui.surface, RoundedCornerShape(17.dp))
            .border(1.dp, ui.surfaceBorder, RoundedCornerShape(17.dp))
            .noRippleClickable(onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = ui.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
