/*
 * Enumerates four onboarding stages, and their declaration order fixes their ordinal values.
 */
package com.jalnetra.photo.ui.onboarding

internal enum class OnboardingStage {
    PRIVACY,
    WEB_VIEW,
    MEDIA,
    GUIDE
}
