/*
 * Renders one settings group of six GroupArrowRow entries, each separated from the next by a
 * GroupDivider. Four rows hand their tap straight to a navigation callback from the caller. One
 * row sets the shared showContactDialog flag. The first row launches an update check in the
 * supplied coroutine scope. That row reads updateState on every composition, so its subtitle shows
 * a checking message while AppUpdateState.Checking is current and the version label otherwise.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.BuildConfig
import com.jalnetra.photo.data.update.AppUpdateManager
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.ui.theme.coral
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * updateState is only read here and never written. showContactDialog is only ever set to true, so
 * turning it back off is up to the code that owns that state.
 */
internal class ProfileSettingsSection(
    private val accent: Color,
    private val updateState: State<AppUpdateState>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenAnnouncements: () -> Unit,
    private val onOpenHelp: () -> Unit,
    private val onOpenFeedback: () -> Unit,
    private val onOpenMore: () -> Unit,
    private val showContactDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsGroup(true) {
            // The version label is built from the generated BuildConfig. It is shown as the
            // subtitle whenever no update check is in progress.
            val appVersion = "当前版本 ${BuildConfig.VERSION_NAME}"
            GroupArrowRow(
                title = "检查更新",
                desc = if (updateState.value is AppUpdateState.Checking) "正在检查…" else appVersion,
                icon = Icons.Rounded.Refresh,
                accent = accent,
                showArrow = true,
                onClick = {
                    // Ignore taps while a check is already running
                    if (updateState.value !is AppUpdateState.Checking) {
                        // The check runs in the caller's scope, so it ends if that scope is
                        // cancelled. The two Boolean arguments are fixed here, and their meaning
                        // is defined by AppUpdateManager.checkForUpdate.
                        scope.launch { AppUpdateManager.checkForUpdate(context, true, false) }
                    }
                },
            )
            GroupDivider()
            GroupArrowRow(
                title = "公告",
                desc = "查看运营通知与历史公告",
                icon = Icons.Rounded.Campaign,
                accent = accent,
                showArrow = true,
                onClick = onOpenAnnouncements,
            )
            GroupDivider()
            GroupArrowRow(
                title = "使用帮助",
                desc = "常见问题与操作指引",
                icon = Icons.AutoMirrored.Rounded.HelpOutline,
                accent = accent,
                showArrow = true,
                onClick = onOpenHelp,
            )
            GroupDivider()
            // This is the only row tinted with the theme's coral colour instead of accent.
            GroupArrowRow(
                title = "问题反馈与诊断",
                desc = "提交问题并附带诊断日志",
                icon = Icons.Rounded.BugReport,
                accent = coral,
                showArrow = true,
                onClick = onOpenFeedback,
            )
            GroupDivider()
            GroupArrowRow(
                title = "应用与隐私",
                desc = "个性化、隐私政策与服务协议",
                icon = Icons.Rounded.MoreHoriz,
                accent = accent,
                showArrow = true,
                onClick = onOpenMore,
            )
            GroupDivider()
            // Unlike the other rows, this one neither navigates nor launches work. It only raises
            // the shared flag and relies on the flag's owner to show and dismiss the dialog.
            GroupArrowRow(
                title = "联系我们",
                desc = "小红书官方账号",
                icon = Icons.Rounded.Email,
                accent = accent,
                showArrow = true,
                onClick = { showContactDialog.value = true },
            )
        }
    }
}
