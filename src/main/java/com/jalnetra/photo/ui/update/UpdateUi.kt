/*
 * Draws the app-update interface from an AppUpdateState: a prompt dialog for states that carry a
 * release, and a settings card for checking by hand. The dialog reads the release's forceUpdate
 * and usesStore flags to choose how it can be dismissed, its subtitle, its status row and its
 * button labels. It holds no state of its own; each user choice goes back to the caller through a
 * callback. StatusBox is the shared tinted status row, and ManualUpdateCard shows a spinner and
 * ignores taps while the state is Checking.
 */
package com.jalnetra.photo.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.ui.components.AppDialogButton
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.warm
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Shows the update prompt for the Available, Downloading, Ready and Failed states. It composes
 * nothing for any other state, so the caller can pass the current state without filtering it
 * first.
 */
@Composable
fun UpdatePromptDialog(
    state: AppUpdateState,
    onStart: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onIgnore: () -> Unit,
) {
    // Each of the four listed states carries a release. Any other state, such as Checking or
    // Latest, becomes null here and returns before the Dialog is created.
    val release = when (state) {
        is AppUpdateState.Available -> state.release
        is AppUpdateState.Downloading -> state.release
        is AppUpdateState.Ready -> state.release
        is AppUpdateState.Failed -> state.release
        else -> null
    } ?: return
    // Store-delivered releases are updated through the app store instead of a direct APK download.
    val storeDelivery = release.usesStore

    // When forceUpdate is set, back press, outside taps and onDismissRequest are all ignored. The
    // neutral button below is also hidden, so the main action is the only control left.
    Dialog(
        onDismissRequest = { if (!release.forceUpdate) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !release.forceUpdate,
            dismissOnClickOutside = !release.forceUpdate,
        ),
    ) {
        AppDialogSurface(
            title = "发现新版本",
            subtitle = when {
                // A store release shows the store label and never the APK size.
                storeDelivery -> "轻相册 ${release.versionName} · 应用商店更新"
                // A size of zero or below is left out of the subtitle. For example, apkSizeBytes =
                // 0 shows only the version name.
                release.apkSizeBytes > 0 ->
                    "轻相册 ${release.versionName} · ${formatBytes(release.apkSizeBytes)}"
                else -> "轻相册 ${release.versionName}"
            },
            icon = Icons.Rounded.SystemUpdate,
            content = {
                release.notes.forEach { note ->
                    Row(
                        modifier = Modifier.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A 5dp accent dot is used as a bullet. Its 7dp top padding, inside a
                        // top-aligned row, keeps it beside the first line of a note that wraps
                        // instead of centring it on the whole note.
                        Box(
                            modifier = Modifier
                                .padding(top = 7.dp)
                                .size(5.dp)
                                .background(LocalAppAccent.current, RoundedCornerShape(3.dp)),
                        )
                        Spacer(Modifier.size(9.dp))
                        Text(
                            note,
                            color = LocalThemeChrome.current.onBackground.copy(alpha = 0.86f),
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                when (state) {
                    is AppUpdateState.Downloading -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "正在下载",
                                color = LocalAppAccent.current,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The weighted spacer pushes the percentage to the right edge of the
                            // row.
                            Spacer(Modifier.weight(1f))
                            Text(
                                "${state.progress}%", color = LocalThemeChrome.current.muted,
                                fontSize = 12.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // progress is read as a whole percentage from 0 to 100 and scaled to the
                        // 0..1 fraction the indicator expects. For example, 42 becomes 0.42.
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                            modifier = Modifier.fillMaxWidth().height(7.dp),
                            color = LocalAppAccent.current,
                            trackColor = LocalThemeChrome.current.surface,
                        )
                    }
                    is AppUpdateState.Ready -> {
                        // Ready means the package is on the device, so this row confirms it and
                        // the main button below calls onInstall.
                        StatusBox("更新包已下载，可以开始安装", Icons.Rounded.CheckCircle, LocalAppAccent.current)
                    }
                    is AppUpdateState.Failed -> {
                        // A failure shows the message carried by the state, in the warm tint with
                        // a retry icon.
                        StatusBox(state.message, Icons.Rounded.Refresh, warm)
                    }
                    else -> {
                        // Only Available can reach this branch, because the early return removed
                        // every state without a release. Its text and icon depend on whether the
                        // update comes from the store or as a direct download.
                        StatusBox(
                            if (storeDelivery) "新版本已在应用商店上架" else "新版本已准备好下载",
                            if (storeDelivery) Icons.Rounded.SystemUpdate else Icons.Rounded.Download,
                            LocalAppAccent.current,
                        )
                    }
                }
            },
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Under forceUpdate this button is left out. The main button, the only
                    // weighted child in the row, then fills the whole width.
                    if (!release.forceUpdate) {
                        // After a failed store release, the neutral button only closes the dialog
                        // with onDismiss and does not mark the version as ignored. In every other
                        // case it calls onIgnore.
                        val dismissAction =
                            state is AppUpdateState.Failed && storeDelivery
                        // The weights 1 and 1.35 make the main action wider than the neutral one
                        // when both are shown.
                        AppDialogButton(
                            text = if (dismissAction) "我知道了" else "忽略此版本",
                            onClick = if (dismissAction) onDismiss else onIgnore,
                            modifier = Modifier.weight(1f),
                            tone = AppDialogTone.NEUTRAL,
                        )
                    }
                    // Branch order matters: Downloading and Failed come before storeDelivery, so
                    // store releases still show progress or retry text. The click routes by state
                    // alone: Ready calls onInstall and every other state, store releases included,
                    // calls onStart.
                    AppDialogButton(
                        text = when {
                            // While downloading, the label repeats the progress. The button is
                            // also disabled in this state, so onStart cannot fire again until the
                            // state changes.
                            state is AppUpdateState.Downloading -> "下载中 ${state.progress}%"
                            state is AppUpdateState.Failed ->
                                if (storeDelivery) "重新前往" else "重新下载"
                            storeDelivery -> "前往更新"
                            state is AppUpdateState.Ready -> "安装更新"
                            else -> "下载更新"
                        },
                        onClick = {
                            if (state is AppUpdateState.Ready) onInstall() else onStart()
                        },
                        modifier = Modifier.weight(1.35f),
                        enabled = state !is AppUpdateState.Downloading,
                    )
                }
            },
        )
    }
}

/**
 * Shows the tinted status row. The background uses the same tint at 10% alpha, and the icon has no
 * content description, so the text carries the meaning.
 */
@Composable
private fun StatusBox(text: String, icon: ImageVector, tint: Color) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(tint.copy(alpha = 0.10f), RoundedCornerShape(13.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(19.dp), tint = tint)
        Spacer(Modifier.size(9.dp))
        Text(text, color = tint, fontSize = 12.sp)
    }
}

/**
 * Shows a card that reports the current update state in one line and starts a manual check. Unlike
 * the dialog, it shows text for every state, including Checking and Latest.
 */
@Composable
fun ManualUpdateCard(state: AppUpdateState, onCheckUpdate: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 18) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(42.dp)
                    .background(LocalAppAccent.current.copy(alpha = 0.14f), RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // While checking, a spinner takes the place of the update icon in the same 42dp
                // box.
                if (state is AppUpdateState.Checking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(21.dp),
                        color = LocalAppAccent.current,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Icons.Rounded.SystemUpdate, null,
                        modifier = Modifier.size(22.dp),
                        tint = LocalAppAccent.current,
                    )
                }
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text("检查新版本", color = LocalThemeChrome.current.onBackground, fontWeight = FontWeight.SemiBold)
                Text(
                    text = when (state) {
                        is AppUpdateState.Checking -> "正在连接更新服务…"
                        // Latest is matched by equality, not with is, so it is compared as a
                        // single object value.
                        AppUpdateState.Latest -> "当前已是最新版本"
                        is AppUpdateState.Failed -> state.message
                        is AppUpdateState.Downloading -> "正在下载 ${state.progress}%"
                        is AppUpdateState.Ready -> "${state.release.versionName} 已下载"
                        is AppUpdateState.Available -> "发现 ${state.release.versionName}"
                        else -> "联网获取最新版本信息"
                    },
                    color = LocalThemeChrome.current.muted, fontSize = 11.sp,
                )
            }
            // The check button is plain text with a click modifier. Taps during Checking are
            // dropped so a second check cannot start while one is running. In every other state, a
            // tap calls onCheckUpdate.
            Text(
                text = if (state is AppUpdateState.Checking) "检查中" else "立即检查",
                modifier = Modifier
                    .background(LocalAppAccent.current.copy(alpha = 0.11f), RoundedCornerShape(10.dp))
                    .noRippleClickable { if (state !is AppUpdateState.Checking) onCheckUpdate() }
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                color = LocalAppAccent.current,
                fontSize = 12.sp,
            )
        }
    }
}
