/*
 * Composable lambda that stacks three privacy summaries in a full-width column with 20 dp padding
 * and 12 dp spacing between them.
 */
package com.jalnetra.photo.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val firstLaunchPrivacyContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Album access is for on-device organizing only, and photo or video content is not
        // uploaded.
        PrivacySummary("相册权限仅用于设备本地的照片、视频整理，不会上传照片或视频内容")
        // Lists the identifiers that are processed after consent and the device identifiers the
        // app does not read.
        PrivacySummary("同意后会处理随机安装标识、设备与应用版本，用于登录安全、版本适配和故障定位；应用自身不读取 Android ID、OAID、IMEI、IMSI 或 MAC 地址")
        // The payment and login SDKs are used only when the user starts those actions, and
        // diagnostic log upload is explained here.
        PrivacySummary("APP支付客户端SDK 仅在您主动发起支付时使用；微信OpenSDK 仅在您主动选择微信登录时使用；进入后台或发生异常时会自动上传简单脱敏的诊断日志，具体范围和您的权利见隐私政策")
    }
}
