/*
 * Draws one settings group of five arrow rows, separated by dividers, for the privacy, update log,
 * terms, membership and child privacy pages. Each tap only writes a MoreItem value into the shared
 * currentState, so whatever reads that state decides which page appears.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChildFriendly
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.ui.theme.warm

@Composable
internal fun LazyItemScope.MorePagePrivacyItem(
    accent: Color,
    currentState: MutableState<MoreItem>
) {
    // The first three rows use the caller's accent tint, while the last two use the fixed warm
    // color.
    SettingsGroup {
        GroupArrowRow(
            title = "隐私政策",
            subtitle = "查看个人信息处理与权限说明",
            icon = Icons.Rounded.PrivacyTip,
            tint = accent,
            onClick = { currentState.value = MoreItem.PRIVACY }
        )
        // Unlike the other rows, the update log row below has no subtitle.
        GroupDivider()
        // The update log page opens from this row.
        GroupArrowRow(
            title = "更新日志",
            icon = Icons.Rounded.SystemUpdate,
            tint = accent,
            onClick = { currentState.value = MoreItem.UPDATE_LOG }
        )
        GroupDivider()
        GroupArrowRow(
            title = "服务协议",
            subtitle = "使用条款与用户义务",
            icon = Icons.Rounded.Description,
            tint = accent,
            onClick = { currentState.value = MoreItem.TERMS }
        )
        GroupDivider()
        // Reordering rows changes only the order in which they are shown, because each row's
        // onClick sets its own MoreItem.
        GroupArrowRow(
            title = "会员服务协议",
            subtitle = "会员开通、有效期与售后说明",
            icon = Icons.Rounded.WorkspacePremium,
            tint = warm,
            onClick = { currentState.value = MoreItem.MEMBERSHIP }
        )
        GroupDivider()
        GroupArrowRow(
            title = "儿童隐私保护声明",
            subtitle = "未满十四周岁儿童信息保护",
            icon = Icons.Rounded.ChildFriendly,
            tint = warm,
            onClick = { currentState.value = MoreItem.CHILD_PRIVACY }
        )
    }
}
