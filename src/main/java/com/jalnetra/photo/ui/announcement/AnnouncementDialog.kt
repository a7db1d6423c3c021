package com.jalnetra.photo.ui.announcement

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.remote.RemoteAnnouncement
import com.jalnetra.photo.ui.components.AppDialogActions
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/** 公告弹窗：摘要与正文可滚动；关闭或确认都算已读，交给 onContinue。 */
@Composable
fun AnnouncementDialog(announcement: RemoteAnnouncement, onContinue: () -> Unit) {
    val chrome = LocalThemeChrome.current
    Dialog(onDismissRequest = onContinue) {
        AppDialogSurface(
            title = announcement.title,
            subtitle = announcement.publishedAt,
            icon = Icons.Rounded.Campaign,
            maxHeight = 520.dp,
            content = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    announcement.summary?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = chrome.onBackground, fontSize = 14.sp, lineHeight = 21.sp)
                        Spacer(Modifier.height(10.dp))
                    }
                    Text(announcement.content, color = chrome.muted, fontSize = 14.sp, lineHeight = 21.sp)
                }
            },
            actions = { AppDialogActions(confirmText = "知道了", onConfirm = onContinue) },
        )
    }
}
