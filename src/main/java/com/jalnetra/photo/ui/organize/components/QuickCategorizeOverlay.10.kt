package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

private val FrequentPinGold = Color(0xFFF5C451)

// Draws one browsable folder row, with its icons and actions.
@Composable
private fun BrowseFolderRow(
    name: String,
    photoCount: String,
    hasSubFolders: Boolean,
    isExpanded: Boolean,
    isFrequent: Boolean,
    isEditMode: Boolean,
    isSelectable: Boolean,
    depth: Int = 0,
    canMoveUp: Boolean = false,
    canMoveDown: Boolean = false,
    onSelect: () -> Unit,
    onToggleExpand: () -> Unit,
    onTogglePin: () -> Unit,
    onMoveUp: () -> Unit = {},
    onMoveDown: () -> Unit = {},
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Start padding is applied before clip and background, so the rounded backdrop begins after
    // the indent. For example, depth 2 gives 28dp of inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (depth * 14).dp)
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                // 浅色下不铺实心卡片底。
                if (chrome.isLight) Color.Transparent
                else chrome.surfaceAlt.copy(alpha = 0.35f)
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 图标 + 文字一起点击，仅在可选时触发。
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .noRippleClickable { if (isSelectable) onSelect() }
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, because the name text beside it already says what the row
            // is.
            Icon(
                Icons.Rounded.Folder, null,
                modifier = Modifier.size(20.dp),
                tint = accent,
            )
            Spacer(Modifier.width(8.dp))
            // Weight gives the name all the leftover width, so long names are cut with an ellipsis
            // and the count stays whole.
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = chrome.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                photoCount,
                color = chrome.muted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }

        // 右侧操作图标：点 ▶ 展开下一层，点 📌 固定到"常用归纳"。
        // 编辑模式下显示上移 / 下移图标，箭头为 ^ / v 语义。
        if (isEditMode) {
            // 上移
            val upTint = if (canMoveUp) chrome.onBackground
                         else chrome.muted.copy(alpha = 0.35f)
            // A disabled arrow is still drawn, only dimmed, so the icons to its right keep their
            // positions. Its tap is ignored.
            Icon(
                Icons.Rounded.KeyboardArrowUp,
                contentDescription = "上移",
                modifier = Modifier
                    .size(28.dp)
                    .noRippleClickable { if (canMoveUp) onMoveUp() }
                    .padding(4.dp),
                tint = upTint,
            )
            // 下移
            val downTint = if (canMoveDown) chrome.onBackground
                           else chrome.muted.copy(alpha = 0.35f)
            // Same as the up arrow: when the row cannot move down it stays visible but dimmed, and
            // the tap does nothing.
            Icon(
                Icons.Rounded.KeyboardArrowDown,
                contentDescription = "下移",
                modifier = Modifier
                    .size(28.dp)
                    .noRippleClickable { if (canMoveDown) onMoveDown() }
                    .padding(4.dp),
                tint = downTint,
            )
        }
        if (hasSubFolders) {
            // Expanded rows point down. The collapsed arrow is auto-mirrored, so it points inward
            // in right-to-left layouts.
            val expandIcon = if (isExpanded) Icons.Rounded.KeyboardArrowDown
                             else Icons.AutoMirrored.Rounded.KeyboardArrowRight
            val expandDesc = if (isExpanded) "收起" else "展开"
            Icon(
                expandIcon, expandDesc,
                modifier = Modifier
                    .size(28.dp)
                    .noRippleClickable(onToggleExpand)
                    .padding(4.dp),
                tint = chrome.muted,
            )
        }
        // 图钉按钮 30dp，内边距 5dp，倾斜 45°。
        val pinIcon = if (isFrequent) Icons.Rounded.PushPin else Icons.Outlined.PushPin
        // The folder name is part of the description, so screen readers can tell apart the pin
        // buttons on different rows.
        val pinDesc = if (isFrequent) "取消固定：$name" else "固定到常用归纳：$name"
        val pinTint: Color = if (isFrequent) FrequentPinGold else chrome.muted
        // The clickable sits between size and padding, so the whole 30dp square takes taps while
        // the glyph draws in 20dp. The rotation follows padding, so it turns only the glyph.
        Icon(
            pinIcon, pinDesc,
            modifier = Modifier
                .size(30.dp)
                .noRippleClickable(onTogglePin)
                .padding(5.dp)
                .rotate(45f),
            tint = pinTint,
        )
    }
}
