/*
 * Bundles the profile settings values and callbacks into one object whose Content extension
 * renders them as a lazy list item inside a SettingsGroup. Content builds a
 * ProfileSettingsGroupContent from the same values and calls its invoke() to draw the rows. The
 * MutableState and State holders are passed on as the same objects, so any write made through them
 * reaches whoever created them.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.data.auth.AuthSession
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.ui.organize.strategies.GestureConfig
import com.jalnetra.photo.ui.theme.AppThemePreset
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the profile settings group needs, so the lazy list item only has to call
 * Content. Nothing is read or changed here. Every value goes straight to ProfileSettingsGroupContent.
 */
internal class ProfileSettingsItem(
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
    /**
     * Declared as a LazyItemScope extension, so it can only be called where a LazyItemScope
     * receiver is in scope, such as inside an item block of a LazyColumn.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsGroup(true) {
            // A fresh ProfileSettingsGroupContent is built each time this lambda recomposes, so it
            // always reflects the constructor values. with makes it the receiver, so invoke() here
            // is that object's invoke rather than anything on ProfileSettingsItem.
            with(ProfileSettingsGroupContent(
                accent = accent,
                immersiveBackgroundEnabled = immersiveBackgroundEnabled,
                scope = scope,
                settings = settings,
                recycleBinEnabled = recycleBinEnabled,
                recycleBinItemCount = recycleBinItemCount,
                currentGestureConfig = currentGestureConfig,
                authSession = authSession,
                onOpenFolders = onOpenFolders,
                appTheme = appTheme,
                onOpenTheme = onOpenTheme,
                showRecycleBinNotEmptyWarning = showRecycleBinNotEmptyWarning,
                showDisableRecycleConfirm = showDisableRecycleConfirm,
                showGestureSettings = showGestureSettings,
                membershipPrompt = membershipPrompt,
                swipeAxisLocked = swipeAxisLocked,
                showSwipeMode = showSwipeMode,
            )) { invoke() }
        }
    }
}
