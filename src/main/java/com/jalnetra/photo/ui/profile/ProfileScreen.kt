package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.remote.ProfilePromoStore
import com.jalnetra.photo.data.update.AppUpdateManager
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.SwipeModeDialog
import com.jalnetra.photo.ui.organize.strategies.GestureConfig
import com.jalnetra.photo.ui.theme.AppThemePreset
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import kotlinx.coroutines.launch

/**
 * 「我的」页：账号头卡、统计板、活动推广、设置分组与帮助分组，登录后末尾是退出 / 注销。
 * 设置项只写 SettingsStore；开关的当前值由调用方传入。
 */
@Composable
fun ProfileScreen(
    listState: LazyListState,
    totalRecycleBinCount: Int,
    reclaimableBytes: Long,
    organizedCount: Int,
    cumulativeFreedBytes: Long,
    immersiveBackgroundEnabled: Boolean,
    isRecycleBinEnabled: Boolean,
    onOpenHelp: () -> Unit,
    onOpenAnnouncements: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenMore: () -> Unit,
    onOpenTheme: () -> Unit,
    onOpenFolderOrganize: () -> Unit,
    onOpenRecycleBin: () -> Unit,
    onOpenArchive: () -> Unit,
    onOpenAchievements: () -> Unit,
    onOpenActivity: (Long) -> Unit,
    unlockedAchievementCount: Int,
    totalAchievementCount: Int,
    currentStreak: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    val settings = remember(context) { SettingsStore(context) }
    val authSession = AuthSessionStore.session.collectAsState()
    val updateState = AppUpdateManager.state.collectAsState()
    val activities = ProfilePromoStore.activities.collectAsState()
    val swipeAxisLocked = settings.swipeAxisLocked.collectAsState(false)
    val appTheme = settings.appTheme.collectAsState(AppThemePreset.CREAM.name)
    val left = settings.gestureLeft.collectAsState(GestureConfig.Default.leftSwipe.name)
    val right = settings.gestureRight.collectAsState(GestureConfig.Default.rightSwipe.name)
    val up = settings.gestureUp.collectAsState(GestureConfig.Default.upSwipe.name)
    val down = settings.gestureDown.collectAsState(GestureConfig.Default.downSwipe.name)
    val gestureConfig = GestureConfig.fromStorage(left.value, right.value, up.value, down.value)

    val showRecycleBinNotEmptyWarning = remember { mutableStateOf(false) }
    val showDisableRecycleConfirm = remember { mutableStateOf(false) }
    val showGestureSettings = remember { mutableStateOf(false) }
    val membershipPrompt = remember { mutableStateOf<MembershipFeature?>(null) }
    val showSwipeMode = remember { mutableStateOf(false) }
    val showContactDialog = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val loggingOut = remember { mutableStateOf(false) }
    val showCancellationNotice = remember { mutableStateOf(false) }
    val showCancellationFinalConfirm = remember { mutableStateOf(false) }
    val cancellingAccount = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AccountHeroItem(authSession, onOpenLogin, onOpenMembership)
        item {
            with(StatBoardItemContent(
                organizedCount, reclaimableBytes, cumulativeFreedBytes, onOpenRecycleBin, onOpenArchive,
                unlockedAchievementCount, totalAchievementCount, currentStreak, onOpenAchievements,
            )) { invoke() }
        }
        items(activities.value, key = { it.id }) { activity ->
            with(ActivityPromoItemContent(activity, onOpenActivity)) { invoke() }
        }
        item {
            with(ProfileSettingsItem(
                accent, immersiveBackgroundEnabled, scope, settings, isRecycleBinEnabled, totalRecycleBinCount,
                gestureConfig, authSession, onOpenFolderOrganize, AppThemePreset.fromStorage(appTheme.value), onOpenTheme,
                showRecycleBinNotEmptyWarning, showDisableRecycleConfirm, showGestureSettings, membershipPrompt,
                swipeAxisLocked, showSwipeMode,
            )) { Content() }
        }
        item {
            with(ProfileSettingsSection(
                accent, updateState, scope, context, onOpenAnnouncements, onOpenHelp, onOpenFeedback, onOpenMore,
                showContactDialog,
            )) { Content() }
        }
        if (authSession.value != null) {
            item { with(AccountActionsRow(chrome, showLogoutConfirm, showCancellationNotice)) { Content() } }
        }
    }

    membershipPrompt.value?.let { feature ->
        AppMessageDialog(
            title = feature.title,
            message = feature.message,
            confirmText = "去开通",
            dismissText = "我再想想",
            onConfirm = { membershipPrompt.value = null; onOpenMembership() },
            onDismiss = { membershipPrompt.value = null },
        )
    }
    if (showDisableRecycleConfirm.value) {
        AppMessageDialog(
            title = "关闭回收站",
            message = "关闭后，整理时标记删除的文件将直接删除",
            confirmText = "关闭",
            dismissText = "取消",
            onConfirm = { showDisableRecycleConfirm.value = false; scope.launch { disableRecycleBin(settings) } },
            onDismiss = { showDisableRecycleConfirm.value = false },
        )
    }
    if (showRecycleBinNotEmptyWarning.value) {
        AppMessageDialog(
            title = "回收站不为空",
            message = "请先清空或恢复回收站中的 $totalRecycleBinCount 项，再关闭回收站",
            confirmText = "去回收站",
            dismissText = "取消",
            onConfirm = { showRecycleBinNotEmptyWarning.value = false; onOpenRecycleBin() },
            onDismiss = { showRecycleBinNotEmptyWarning.value = false },
        )
    }
    if (showSwipeMode.value) {
        SwipeModeDialog(
            locked = swipeAxisLocked.value,
            onSelect = { locked -> showSwipeMode.value = false; scope.launch { updateSwipeAxisLock(settings, locked) } },
            onDismiss = { showSwipeMode.value = false },
        )
    }
    if (showGestureSettings.value) {
        GestureSettingsDialog(
            current = gestureConfig,
            onDismiss = { showGestureSettings.value = false },
            onSave = { config -> showGestureSettings.value = false; scope.launch { updateGestureActions(settings, config) } },
        )
    }
    if (showContactDialog.value) ContactDialog(onDismiss = { showContactDialog.value = false })
    if (showLogoutConfirm.value) {
        AppMessageDialog(
            title = "退出登录",
            message = "退出后会员权益将暂不可用",
            confirmText = "退出",
            dismissText = "取消",
            confirmLoading = loggingOut.value,
            onConfirm = {
                val token = authSession.value?.accessToken
                if (token != null && !loggingOut.value) {
                    loggingOut.value = true
                    scope.launch { logout(context, token, loggingOut, showLogoutConfirm) }
                }
            },
            onDismiss = { if (!loggingOut.value) showLogoutConfirm.value = false },
        )
    }
    if (showCancellationNotice.value) {
        AppMessageDialog(
            title = "注销账号",
            message = "注销后账号信息与会员权益将被清除且无法恢复",
            confirmText = "继续注销",
            dismissText = "取消",
            onConfirm = { showCancellationNotice.value = false; showCancellationFinalConfirm.value = true },
            onDismiss = { showCancellationNotice.value = false },
        )
    }
    if (showCancellationFinalConfirm.value) {
        AppMessageDialog(
            title = "确认注销",
            message = "此操作不可撤销",
            confirmText = "确认注销",
            dismissText = "取消",
            confirmLoading = cancellingAccount.value,
            onConfirm = {
                val token = authSession.value?.accessToken
                if (token != null && !cancellingAccount.value) {
                    cancellingAccount.value = true
                    scope.launch { cancelAccount(token, context, showCancellationFinalConfirm, cancellingAccount) }
                }
            },
            onDismiss = { if (!cancellingAccount.value) showCancellationFinalConfirm.value = false },
        )
    }
}

/** 联系我们 */
@Composable
internal fun ContactDialog(onDismiss: () -> Unit) {
    AppMessageDialog(title = "联系我们", message = "小红书官方账号", confirmText = "知道了", onConfirm = onDismiss, onDismiss = onDismiss)
}
