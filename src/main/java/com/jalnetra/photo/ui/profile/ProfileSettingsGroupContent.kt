/*
 * Builds the profile settings group as a column of rows separated by dividers. Plain values fix
 * each row's text and switch position when the object is built. The MutableState flags belong to
 * the caller and work as requests: rows only ever set them, never clear them. Persisted changes go
 * through SettingsStore in coroutines on the given scope.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.data.auth.AuthSession
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.ui.organize.strategies.GestureConfig
import com.jalnetra.photo.ui.organize.strategies.gestureLabel
import com.jalnetra.photo.ui.theme.AppThemePreset
import com.jalnetra.photo.ui.theme.coral
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Boolean and count fields are snapshots taken when the object is built. Only authSession and
 * swipeAxisLocked are read through State, at click time or during composition.
 */
internal class ProfileSettingsGroupContent(
    private val accent: Color,
    private val immersiveBackgroundEnabled: Boolean,
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
    private val recycleBinEnabled: Boolean,
    private val recycleBinItemCount: Int,
    private val currentGestureConfig: GestureConfig,
    private val authSession: State<AuthSession?>,
    private val onOpenFolders: () -> Unit,
    private val appTheme: AppThemePreset,
    private val onOpenTheme: () -> Unit,
    private val showRecycleBinNotEmptyWarning: MutableState<Boolean>,
    private val showDisableRecycleConfirm: MutableState<Boolean>,
    private val showGestureSettings: MutableState<Boolean>,
    private val membershipPrompt: MutableState<MembershipFeature?>,
    private val swipeAxisLocked: State<Boolean>,
    private val showSwipeMode: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // The toggle only writes the requested value. checked stays at immersiveBackgroundEnabled
        // until the caller supplies a new value, so the switch moves only after that happens.
        GroupSwitchRow(
            title = "沉浸式背景",
            desc = "整理页使用全屏沉浸背景",
            icon = Icons.Rounded.Wallpaper,
            tint = accent,
            checked = immersiveBackgroundEnabled,
            isFirst = true,
            onToggle = { scope.launch { settings.setImmersiveBackground(it) } },
        )
        GroupDivider()

        GroupSwitchRow(
            title = "回收站模式",
            desc = if (recycleBinEnabled) "标记删除的文件先移入回收站" else "已关闭：整理时将直接删除文件",
            icon = Icons.Rounded.DeleteOutline,
            tint = coral,
            checked = recycleBinEnabled,
            isFirst = true,
            onToggle = { checked ->
                if (checked) {
                    // Enabling is persisted at once, with no confirmation.
                    scope.launch { settings.setRecycleBin(true) }
                } else if (recycleBinItemCount > 0) {
                    // Turning the bin off while it still holds items (for example,
                    // recycleBinItemCount = 3) only raises the not-empty warning. No setting is
                    // written here.
                    showRecycleBinNotEmptyWarning.value = true
                } else {
                    // Even with an empty bin (count 0), disabling is not written directly. Instead
                    // this raises the confirm flag.
                    showDisableRecycleConfirm.value = true
                }
            },
        )
        GroupDivider()

        // Custom gestures are a VIP feature; others get the membership prompt
        GroupArrowRow(
            title = "手势设置",
            desc = "上${gestureLabel(currentGestureConfig.upSwipe)} · 下${gestureLabel(currentGestureConfig.downSwipe)} · 左${gestureLabel(currentGestureConfig.leftSwipe)} · 右${gestureLabel(currentGestureConfig.rightSwipe)}",
            icon = Icons.Rounded.TouchApp,
            tint = accent,
            showVipBadge = true,
            isFirst = true,
        ) {
            // The session is read when the row is clicked, not during composition, so the current
            // login state decides.
            val user = authSession.value?.user
            // A null session, a null user or isVip false all lead to the membership prompt.
            if (user?.isVip == true) {
                showGestureSettings.value = true
            } else {
                membershipPrompt.value = MembershipFeature.CUSTOM_GESTURE
            }
        }
        GroupDivider()
        // The description reads swipeAxisLocked.value during composition, so the text follows that
        // state. A click only sets showSwipeMode.
        GroupArrowRow(
            title = "滑动方式",
            desc = if (swipeAxisLocked.value) "方向锁定" else "自由滑动",
            icon = Icons.Rounded.TouchApp,
            tint = accent,
            isFirst = true,
        ) {
            showSwipeMode.value = true
        }
        GroupDivider()

        // The folder and theme rows pass clicks straight to the caller's callbacks instead of
        // setting a flag.
        GroupArrowRow(
            title = "文件夹整理",
            desc = "移动整夹、删除仅 App 可见的空文件夹",
            icon = Icons.Rounded.Folder,
            tint = accent,
            isFirst = true,
            onClick = onOpenFolders,
        )
        GroupDivider()
        GroupArrowRow(
            title = "外观主题",
            desc = "当前：${appTheme.label}",
            icon = Icons.Rounded.Palette,
            tint = accent,
            isFirst = true,
            onClick = onOpenTheme,
        )
    }
}
