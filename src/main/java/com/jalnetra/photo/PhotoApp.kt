package com.jalnetra.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeSession
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.theme.localAppAccent
import com.jalnetra.photo.ui.theme.localThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import java.time.Instant
import java.time.ZoneId

@Composable
private fun MediaAccessRequiredState(
    modifier: Modifier = Modifier,
    onAuthorize: () -> Unit
) {
    val chrome = localThemeChrome.current
    val accent = localAppAccent.current
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("需要访问照片和视频", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            Text(
                "授权后才能读取设备中的照片和视频。媒体内容仅在本机处理，不会上传。",
                color = chrome.muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(20.dp))
            // The click modifier sits outside the padding, so the whole padded button area
            // responds to taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(accent, RoundedCornerShape(15.dp))
                    .noRippleClickable(onAuthorize)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("去授权", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

private fun resolveOrganizeItems(session: OrganizeSession, media: List<MediaItem>): List<MediaItem> {
    return when (val scope = session.scope) {
        is OrganizeScope.Month -> media.filter {
            // VideoSwipe keeps only videos; every other task keeps only photos.
            val expectedType = if (session.task is OrganizeTask.VideoSwipe) MediaType.VIDEO else MediaType.PHOTO
            if (it.type != expectedType) false else {
                // capturedAt is read as epoch milliseconds in the device's current zone, so an
                // item taken near a month boundary can move to the neighbouring month if the zone
                // changes.
                val zoned = Instant.ofEpochMilli(it.capturedAt).atZone(ZoneId.systemDefault())
                zoned.year == scope.year && zoned.monthValue == scope.month
            }
        }
        is OrganizeScope.Folder -> media.filter {
            val expectedType = if (session.task is OrganizeTask.VideoSwipe) MediaType.VIDEO else MediaType.PHOTO
            // Only the exact folder path matches, ignoring case, so items in subfolders are left
            // out.
            it.type == expectedType && it.relativePath.equals(scope.relativePath, ignoreCase = true)
        }
        // Saved session items are matched to the current media by URI; missing ones are dropped.
        is OrganizeScope.Fixed -> {
            // If two media items share a URI, associateBy keeps the last one.
            val byUri = media.associateBy { it.uri.toString() }
            session.items.mapNotNull { byUri[it.uri.toString()] }
        }
        is OrganizeScope.Random -> {
            // Random scopes reuse the saved picks in their saved order rather than drawing new
            // ones; items no longer present are dropped.
            val byUri = media.associateBy { it.uri.toString() }
            session.items.mapNotNull { byUri[it.uri.toString()] }
        }
    }
}
