/*
 * Shows a bottom sheet where the user picks how many similar-photo groups smart selection may
 * cover, with a summary of the photos and bytes the current plan would remove. The caller owns
 * both `limit` and `plan`: a tapped option only reports the new limit through `onLimit`, and the
 * sheet then shows whatever `plan` the caller passes back. A null `plan` means a result is still
 * being computed. `displayedStats` keeps the last non-null plan's numbers so the summary does not
 * blank out while a new plan is computed, and `SmartSelectionStatistic` animates each change in
 * those numbers.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes

/**
 * The limit option whose value equals `limit` is highlighted, and a `limit` of 0 matches the "all"
 * button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SimilaritySmartSelectionSheet(
    limit: Int,
    plan: SmartSelectionPlan?,
    onLimit: (Int) -> Unit,
    onDismiss: () -> Unit,
    onReview: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // 缓存上一次有效结果；`plan` 为空时保持已显示的统计数字。
    var displayedStats by remember { mutableStateOf<Pair<Int, Long>?>(plan?.let { it.deleteUris.size to it.estimatedBytes }) }
    // The `remember` initializer runs only on first composition, so this effect copies each later
    // non-null plan into the cache. Because the effect runs after composition, the new numbers
    // appear one frame after the new plan.
    LaunchedEffect(plan) {
        if (plan != null) displayedStats = plan.deleteUris.size to plan.estimatedBytes
    }
    // With `skipPartiallyExpanded` the sheet opens straight to full height. Dark themes use a
    // fixed container colour instead of `chrome.surface`.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = if (chrome.isLight) chrome.surface else Color(0xFF1A2028),
        contentColor = chrome.onBackground,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("智能挑选", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "每组保留推荐照片，保护收藏照片，跳过已手动挑选的分组。",
                color = chrome.muted,
                fontSize = 13.sp,
            )
            Text("挑选组数", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // `chunked(3)` gives rows [20, 50, 100] and [200, 0]. Option 0 is labelled as all
            // groups.
            listOf(20, 50, 100, 200, 0).chunked(3).forEach { rowOptions ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    rowOptions.forEach { option ->
                        Button(
                            onClick = { onLimit(option) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (limit == option) accent else chrome.surfaceAlt,
                                contentColor = if (limit == option) chrome.onAccent else chrome.muted,
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) { Text(if (option == 0) "全部" else "$option 组", fontSize = 13.sp) }
                    }
                    // The second row holds only two buttons, so this spacer takes the third weight
                    // share and keeps those buttons the same width as the ones above.
                    if (rowOptions.size < 3) Spacer(Modifier.weight(1f))
                }
            }
            Row(
                Modifier.fillMaxWidth().background(accent.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("建议清理", color = chrome.muted, fontSize = 12.sp)
                    // The placeholder appears only while no plan has arrived since the sheet
                    // opened. A later null plan keeps the cached count.
                    SmartSelectionStatistic(
                        value = displayedStats?.let { "${it.first} 张" } ?: "计算中…",
                        color = accent,
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("预计释放", color = chrome.muted, fontSize = 12.sp)
                    SmartSelectionStatistic(
                        value = displayedStats?.let { formatBytes(it.second) } ?: "—",
                        color = accent,
                    )
                }
            }
            // This line reads the live `plan`, not the cache, so during a recompute it says
            // "calculating" while the statistics above still show the previous numbers.
            Text(
                when {
                    plan == null -> "正在计算当前筛选结果…"
                    // A plan with zero groups gets guidance text instead of a count.
                    plan.groupCount == 0 -> "当前没有可智能挑选的分组，可调整相似程度或手动核对已有分组。"
                    else -> "本次挑选 ${plan.groupCount} 组，按当前相似程度和排序处理。"
                },
                color = chrome.muted,
                fontSize = 12.sp,
            )
            Text(
                "相似照片可能包含不同细节，推荐仅供参考。预计空间按文件大小计算，系统最近删除可能延后释放。",
                color = chrome.muted,
                fontSize = 12.sp,
            )
            // The button is enabled only when a plan exists and lists at least one URI to delete.
            // A plan with groups but no deletions stays disabled.
            val ready = plan?.deleteUris?.isNotEmpty() == true
            Button(
                onClick = onReview,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = ready,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = chrome.onAccent,
                    disabledContainerColor = if (plan == null) accent else chrome.surfaceAlt,
                    disabledContentColor = if (plan == null) chrome.onAccent else chrome.muted,
                ),
            ) { Text("回顾并清理") }
        }
    }
}

/**
 * When `value` changes, the new text fades in over 280 ms while rising from a quarter of its
 * height below. The old text fades out over 180 ms while sliding up by a quarter of its height.
 * The 32 dp minimum height gives the transition a fixed box to animate in.
 */
@Composable
private fun SmartSelectionStatistic(value: String, color: Color) {
    AnimatedContent(
        targetState = value,
        transitionSpec = {
            fadeIn(animationSpec = tween(280)) +
                slideInVertically(animationSpec = tween(280, easing = FastOutSlowInEasing)) { it / 4 } togetherWith
                fadeOut(animationSpec = tween(180)) +
                slideOutVertically(animationSpec = tween(280, easing = FastOutSlowInEasing)) { -it / 4 }
        },
        label = "smartSelectionStatistic",
        modifier = Modifier.heightIn(min = 32.dp),
    ) { displayedValue ->
        Text(displayedValue, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
