/*
 * Holds the four legal document addresses as compile-time constants, which the privacy pages pass
 * to WebViewerPage along with a title and back callback.
 */
package com.jalnetra.photo.ui.privacy

/** 协议文档地址（内容托管在服务端，App 内嵌 WebView 展示）。 */
internal object LegalUrls {
    const val PRIVACY = "https://legal-docs.example/photo/privacy.html"
    const val TERMS = "https://legal-docs.example/photo/terms.html"
    const val CHILD_PRIVACY = "https://legal-docs.example/photo/child-privacy.html"
    const val MEMBERSHIP = "https://legal-docs.example/photo/membership.html"
}
