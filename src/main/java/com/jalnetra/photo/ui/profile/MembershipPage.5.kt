package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.components.VipBadge
import com.jalnetra.photo.ui.components.VipBadgeSize
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.vip
import com.jalnetra.photo.ui.theme.vipFill
import com.jalnetra.photo.ui.util.noRippleClickable

// ==================== 会员状态卡片 ====================

@Composable
private fun MemberStatusCard(
    isMember: Boolean,
    nickname: String?,
    expireAt: String,
    isLoggedIn: Boolean,
    onClick: (() -> Unit)? = null,
) {
    val chrome = LocalThemeChrome.current
    // A null or blank nickname falls back to a fixed label, so displayName is never empty and
    // take(1) below always yields a character.
    val displayName = nickname?.takeIf { !it.isBlank() } ?: "\u767b\u5f55 / \u6ce8\u518c"
    // One tint drives the avatar ring, the initial, the status tag, the hint strip and the arrow,
    // so members and non-members switch colour together.
    val tint = if (isMember) vip else LocalAppAccent.current
    val shape = RoundedCornerShape(20.dp)
    // Logged-out is checked first, so a logged-out caller gets this hint even if isMember is true.
    val hint = if (!isLoggedIn) {
        "\u767b\u5f55\u540e\u53ef\u8d2d\u4e70\u6216\u5151\u6362\u4f1a\u5458"
    } else if (isMember) {
        "\u67e5\u770b\u5f53\u524d\u4f1a\u5458\u6743\u76ca"
    } else {
        "\u5f00\u901a\u4f1a\u5458\uff0c\u89e3\u9501\u5168\u90e8\u9ad8\u7ea7\u80fd\u529b"
    }

    // Clip comes before background and the click modifier so both stay inside the rounded corners.
    // The card is clickable only when onClick is non-null.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isMember) vipFill(chrome) else chrome.surface, shape)
            .border(1.dp, if (isMember) vip.copy(alpha = 0.2f) else chrome.surfaceBorder, shape)
            .then(if (onClick != null) Modifier.noRippleClickable(onClick) else Modifier),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 头像，会员时右下角显示徽章
            Box(
                modifier = Modifier.size(52.dp),
                contentAlignment = Alignment.BottomEnd,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(tint.copy(alpha = 0.1f), CircleShape)
                        .border(1.dp, tint.copy(alpha = 0.22f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // When logged out, displayName is only the fallback label, so a person icon is
                    // shown instead of its first character.
                    if (!isLoggedIn) {
                        Icon(
                            Icons.Rounded.Person,
                            null,
                            modifier = Modifier.size(24.dp),
                            tint = tint,
                        )
                    } else {
                        Text(
                            text = displayName.take(1),
                            color = tint,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Declared after the avatar circle so it draws on top, pinned to the bottom-end
                // corner by the Box alignment.
                if (isMember) {
                    VipBadge(size = VipBadgeSize.Tiny)
                }
            }

            Spacer(Modifier.width(13.dp))

            // Takes whatever width is left after the 52 dp avatar and 13 dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With fill = false a short name keeps its own width, and a long one shrinks
                    // and ellipsizes so the tag after it stays visible.
                    Text(
                        text = displayName,
                        modifier = Modifier.weight(1f, fill = false),
                        color = chrome.onBackground,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The tag appears only for logged-in non-members; logged-out users get no tag.
                    if (isLoggedIn && !isMember) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "\u672a\u5f00\u901a",
                            modifier = Modifier
                                .border(1.dp, tint.copy(alpha = 0.42f), RoundedCornerShape(20.dp))
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                            color = tint,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                Spacer(Modifier.height(5.dp))

                // Up to two lines; longer text is ellipsized.
                Text(
                    text = memberExpireLabel(if (isMember) "VIP" else "FREE", expireAt),
                    color = if (isMember) vip else chrome.muted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 可点击时显示底部提示条
        if (onClick != null) {
            // The hint strip appears only when onClick is given, matching when the card is
            // clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(tint.copy(alpha = 0.08f))
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight pushes the arrow to the trailing edge.
                Text(
                    text = hint,
                    modifier = Modifier.weight(1f),
                    color = tint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                )
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = tint.copy(alpha = 0.75f),
                )
            }
        }
    }
}
