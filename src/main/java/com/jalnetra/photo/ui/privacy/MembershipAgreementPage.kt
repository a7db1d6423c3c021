package com.jalnetra.photo.ui.privacy

import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.onboarding.WebViewerPage

/**
 * Shows the membership service agreement by loading LegalUrls.MEMBERSHIP in WebViewerPage and
 * passing onBack through unchanged.
 */
@Composable fun MembershipAgreementPage(onBack: () -> Unit) =
    WebViewerPage("会员服务协议", LegalUrls.MEMBERSHIP, onBack)
