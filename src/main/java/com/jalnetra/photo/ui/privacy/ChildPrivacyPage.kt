package com.jalnetra.photo.ui.privacy

import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.onboarding.WebViewerPage

/** 隐私 / 服务 / 会员协议：内容托管在服务端，应用内嵌 WebView 展示。 */
@Composable
fun ChildPrivacyPage(onBack: () -> Unit) =
    WebViewerPage("儿童隐私保护声明", LegalUrls.CHILD_PRIVACY, onBack)
