/*
 * Shows the privacy policy by giving its title, LegalUrls.PRIVACY and onBack to WebViewerPage.
 */
package com.jalnetra.photo.ui.privacy

import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.onboarding.WebViewerPage

@Composable fun PrivacyPolicyPage(onBack: () -> Unit) =
    WebViewerPage("隐私政策", LegalUrls.PRIVACY, onBack)
