/*
 * Shows the details of one activity, loaded from PhotoApi with the current session's access token,
 * under a header whose title comes from the loaded detail. Four pieces of remembered state drive
 * the screen: detail, loading, error and showContact. reload fills the first three and runs on
 * entry, again whenever activityId changes, and again from the retry button. A detail that was
 * already loaded stays on screen during a later reload or failure, because the loading and error
 * branches apply only while detail is null. A tappable card sets showContact, which opens
 * ContactDialog.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteActivityDetail
import com.jalnetra.photo.ui.components.AppDialogButton
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.AppFormNotice
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.warm
import com.jalnetra.photo.ui.util.DisplayLabels
import com.jalnetra.photo.ui.util.noRippleClickable

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 活动详情页 */
@Composable
fun ActivityPage(activityId: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    var detail by remember { mutableStateOf<RemoteActivityDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showContact by remember { mutableStateOf(false) }

    // Sets loading and clears the old error before the request, so the placeholder text shows at
    // once. On success it replaces detail. On failure it keeps any earlier detail and stores the
    // exception message, or a fixed fallback text when the message is null.
    suspend fun reload() {
        loading = true
        error = null
        // The token is passed as-is, so it is null whenever no session is stored.
        runCatching { PhotoApi.activityDetail(activityId, AuthSessionStore.session.value?.accessToken) }
            .onSuccess { detail = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "活动加载失败" }
        loading = false
    }

    // Keyed on activityId, so a new id cancels the running load and starts a fresh one.
    LaunchedEffect(activityId) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The delegated detail property cannot be smart-cast, so it is read once into a local val
        // for the null checks below.
        val d = detail
        PageHeader(title = d?.title ?: "活动", subtitle = "活动详情", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branches are tried in order. Loading wins while nothing is loaded yet, and the error
            // branch shows only when there is no detail to fall back on.
            when {
                loading && d == null -> Text("正在加载活动…", fontSize = 13.sp, color = chrome.muted)
                error != null && d == null -> {
                    // The `!!` is needed because delegated properties are not smart-cast, even
                    // though the branch condition has just checked error for null.
                    AppFormNotice(error!!, danger = true)
                    AppDialogButton(
                        text = "重试",
                        onClick = { scope.launch { reload() } },
                        modifier = Modifier.fillMaxWidth(),
                        tone = AppDialogTone.NEUTRAL,
                    )
                }
                // Nothing is drawn when there is no detail, no error and no load in progress.
                d == null -> Unit
                else -> {
                    // Trims the summary and turns a blank one into null. For example, "  " becomes
                    // null, while " Hi " becomes "Hi".
                    val summary = d.summary?.trim()?.takeIf { it.isNotBlank() }
                    ArticleBody(summary = summary, content = d.content)

                    // The progress card appears only when the response carries the user's own
                    // submission.
                    d.mySubmission?.let { sub ->
                        val statusText = DisplayLabels.activityStatus(sub.status)
                        // The status is upper-cased first, so matching ignores case: "approved"
                        // and "REDEEMED" both use the accent colour, "rejected" uses danger, and
                        // any other value uses warm.
                        val statusColor = when (sub.status.uppercase()) {
                            "APPROVED", "REDEEMED" -> accent
                            "REJECTED" -> chrome.danger
                            else -> warm
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(chrome.surface, RoundedCornerShape(20.dp))
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("参与进度", fontSize = 12.sp, color = chrome.muted)
                                Spacer(Modifier.weight(1f))
                                // The status label is left out when DisplayLabels returns blank
                                // text for this status.
                                if (statusText.isNotBlank()) {
                                    Text(statusText, fontSize = 13.sp, color = statusColor, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            // A null or blank review note adds no line; the redeem code below is
                            // handled the same way.
                            sub.reviewNote?.takeIf { it.isNotBlank() }?.let {
                                Text(it, fontSize = 13.sp, color = chrome.onBackground.copy(alpha = 0.82f))
                            }
                            sub.redeemCode?.takeIf { it.isNotBlank() }?.let {
                                Text("兑换码 $it", fontSize = 13.sp, color = chrome.onBackground, fontWeight = FontWeight.Medium)
                            }
                        }
                    }

                    // The whole card is the tap target, and tapping it only sets showContact.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(chrome.surface, RoundedCornerShape(20.dp))
                            .noRippleClickable { showContact = true }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.CardGiftcard,
                            contentDescription = null,
                            tint = accent,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "联系作者小红书",
                                fontSize = 14.sp,
                                color = chrome.onBackground,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                "私信作者即可参与，无需在 App 内提交",
                                fontSize = 13.sp,
                                color = chrome.muted,
                            )
                        }
                    }
                    // Extra space so the last card does not sit flush against the bottom edge when
                    // scrolled.
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }

    // The dialog is placed outside the scrolling column, so it overlays the page instead of taking
    // part in the column's layout.
    if (showContact) {
        ContactDialog(onDismiss = { showContact = false })
    }
}
