/*
 * Shows the terms of service by giving its title, LegalUrls.TERMS and onBack to WebViewerPage.
 */
package com.jalnetra.photo.ui.privacy

import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.onboarding.WebViewerPage

@Composable fun TermsOfServicePage(onBack: () -> Unit) =
    WebViewerPage("服务协议", LegalUrls.TERMS, onBack)
