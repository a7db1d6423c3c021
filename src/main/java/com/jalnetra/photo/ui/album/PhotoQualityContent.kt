/*
 * Renders the body of the photo quality analysis settings card and starts analysis runs by writing
 * to state that the caller owns. Both buttons follow the same steps: clear any failure, set
 * forceRebuild, persist "pending" and "forceRebuild" to taskPreferences, and set requested last.
 * Once requested is true, the header switches from static text to the analysis message and the
 * done/total count, the progress bar appears, and both buttons are disabled. Nothing here sets
 * requested back to false, so the card stays in the running state until other code changes it.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 画面质量分析的设置卡片内容：进度条、开始/重新识别按钮、状态文字。
 */
class PhotoQualityContent(
    private val chrome: com.jalnetra.photo.ui.theme.ThemeChrome,
    private val progress: State<Pair<Int, Int>>,
    private val accent: Color,
    private val enabled: Boolean,
    private val forceRebuild: MutableState<Boolean>,
    private val taskPreferences: android.content.SharedPreferences,
    private val requested: MutableState<Boolean>,
    private val analysisMessage: State<String>,
    private val failure: MutableState<String?>,
    private val currentRows: List<com.jalnetra.photo.data.local.PhotoQualityEntity>
) {
    /**
     * The invoke operator lets a built instance be called like a composable, as
     * PhotoQualityContent(...)(). Reading requested, failure and analysisMessage here makes the
     * card recompose when those values change.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(accent.copy(alpha = 0.13f), RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.ImageSearch, null, Modifier.size(24.dp), tint = accent)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (requested.value) {
                            // Keeps only the text before the first " · ", so "Scanning · 3/10"
                            // shows "Scanning". If the separator is missing, the whole message is
                            // kept. If the message is empty or begins with the separator, the
                            // fallback preparing text is shown instead.
                            analysisMessage.value.substringBefore(" · ").ifEmpty { "正在准备分析" }
                        } else {
                            "画面质量分析"
                        },
                        color = chrome.onBackground,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = if (requested.value) {
                            // The progress pair holds done first and total second, so (12, 40)
                            // reads "12 / 40 张".
                            val p = progress.value
                            "${p.first} / ${p.second} 张 · 请保持应用在前台"
                        } else {
                            "新照片增量检查，已跳过的不会重新排队"
                        },
                        color = chrome.muted,
                        fontSize = 12.sp
                    )
                }
            }
            Text(
                text = "分析结果仅供参考，请查看原图后再决定是否删除。",
                color = chrome.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
            Text(
                text = "测试阶段 · 识别准确率验证中，暂未正式开放",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(chrome.onBackground.copy(alpha = 0.04f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
                color = chrome.muted,
                fontSize = 11.sp
            )
            // The error line appears only while failure is non-null, and either button clears it
            // before a new run starts.
            failure.value?.let { Text(it, color = chrome.danger, fontSize = 12.sp) }
            if (requested.value) {
                // The lambda is remembered per progress State object and reads progress.value only
                // when the indicator calls it. This keeps progress updates out of this
                // composable's own reads. For example, (12, 40) gives 0.3 and (45, 40) is clamped
                // to 1.0. A total of 0 returns 0 instead of dividing by zero.
                val progressFraction: () -> Float = remember(progress) {
                    {
                        val p = progress.value
                        if (p.second > 0) (p.first / p.second.toFloat()).coerceIn(0f, 1f) else 0f
                    }
                }
                LinearProgressIndicator(
                    progress = progressFraction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = accent,
                    trackColor = accent.copy(alpha = 0.12f)
                )
            }
            // When enabled is false, no buttons are shown and the card only displays information.
            if (enabled) {
                // Starts an incremental run. The apply() call writes the preferences
                // asynchronously. requested is set last, which disables this button and the
                // full-scan button through enabled = !requested.value.
                Button(
                    onClick = {
                        failure.value = null
                        forceRebuild.value = false
                        taskPreferences.edit().putBoolean("pending", true).putBoolean("forceRebuild", false).apply()
                        requested.value = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    enabled = !requested.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = chrome.onAccent,
                        disabledContainerColor = accent.copy(alpha = 0.13f),
                        disabledContentColor = chrome.muted.copy(alpha = 0.72f)
                    )
                ) {
                    // The label is built from the current rows and both states, then invoked with
                    // this button's RowScope as its receiver.
                    AnalyzeLabel(currentRows, requested, forceRebuild)(this)
                }
                // Starts a full rebuild run. It matches the first button except that forceRebuild
                // is true in both the in-memory state and the persisted preferences.
                Button(
                    onClick = {
                        failure.value = null
                        forceRebuild.value = true
                        taskPreferences.edit().putBoolean("pending", true).putBoolean("forceRebuild", true).apply()
                        requested.value = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    enabled = !requested.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = chrome.onAccent,
                        disabledContainerColor = accent.copy(alpha = 0.13f),
                        disabledContentColor = chrome.muted.copy(alpha = 0.72f)
                    )
                ) { FullScanLabel(requested, forceRebuild)(this) }
            }
        }
    }
}
