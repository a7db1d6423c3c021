/*
 * Shows a centered row with a log-out label and a cancel-account label, split by a dot, as a lazy
 * list item. Tapping a label only sets its MutableState flag to true; this class never resets the
 * flags or starts any action.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 退出登录 · 注销账号 行，水平居中 */
internal class AccountActionsRow(
    private val chrome: ThemeChrome,
    private val showLogoutConfirm: MutableState<Boolean>,
    private val showCancellationNotice: MutableState<Boolean>,
) {
/**
 * This is an extension on LazyItemScope, so it can only be called inside a lazy list item.
 */
@Composable fun LazyItemScope.Content() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // noRippleClickable comes before padding, so the 16dp by 4dp padding falls inside the tap
        // area and enlarges the touch target.
        Text(
            "退出登录",
            Modifier.noRippleClickable { showLogoutConfirm.value = true }.padding(horizontal = 16.dp, vertical = 4.dp),
            color = chrome.muted, fontSize = 13.sp,
        )
        // The separator has no click handler and uses the muted colour at 45% alpha.
        Text("·", color = chrome.muted.copy(alpha = 0.45f), fontSize = 13.sp)
        Text(
            "注销账号",
            Modifier.noRippleClickable { showCancellationNotice.value = true }.padding(horizontal = 16.dp, vertical = 4.dp),
            color = chrome.muted, fontSize = 13.sp,
        )
    }
}
}
