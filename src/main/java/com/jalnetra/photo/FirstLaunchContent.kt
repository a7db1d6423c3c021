/*
 * Shows the first-launch onboarding and passes the media access state, permission result token and
 * callbacks through unchanged. When onboarding completes, it launches a coroutine in the given
 * scope that marks onboarding completed in the view model's settings.
 */
package com.jalnetra.photo

import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.home.MediaViewModel
import com.jalnetra.photo.ui.onboarding.FirstLaunchOnboarding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FirstLaunchContent(
    mediaAccess: MediaAccessState,
    mediaPermissionResultToken: Int,
    onRequestMediaAccess: () -> Unit,
    onDeclinePrivacy: () -> Unit,
    scope: CoroutineScope,
    viewModel: MediaViewModel
) {
    FirstLaunchOnboarding(
        mediaAccess = mediaAccess,
        mediaPermissionResultToken = mediaPermissionResultToken,
        onRequestMediaAccess = onRequestMediaAccess,
        onDeclinePrivacy = onDeclinePrivacy,
        onComplete = { scope.launch { viewModel.settings.setOnboardingCompleted() } }
    )
}
