/*
 * Renders the announcement list screen and the full-screen announcement detail. The list page
 * collects the session and announcement flows, triggers one refresh on first composition, and
 * shows a loading, empty or row state; tapping a row passes that announcement to the caller. The
 * detail page puts ArticleBody inside a vertically scrolling column. ArticleBody shows the summary
 * beside an accent bar, then the paragraphs from articleParagraphs, which drops any paragraph that
 * matches the summary so it is not shown twice.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.ProfilePromoStore
import com.jalnetra.photo.data.remote.RemoteAnnouncement
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 运营通知：纯列表，点击整行进详情。 */
@Composable
fun AnnouncementsPage(
    onBack: () -> Unit,
    onOpenAnnouncement: (RemoteAnnouncement) -> Unit
) {
    // Collected so the refresh below can read the current access token; a null session passes a
    // null token.
    val session by AuthSessionStore.session.collectAsStateWithLifecycle()
    val announcements by ProfilePromoStore.announcements.collectAsStateWithLifecycle()
    val chrome = LocalThemeChrome.current
    // Starts true only when the store has nothing cached, so a page opened with cached data never
    // shows the loading text.
    var loading by remember { mutableStateOf(announcements.isEmpty()) }
    // Keyed on Unit, so this runs once each time the page enters composition. It uses the token
    // present at that moment, and later session changes do not start it again.
    LaunchedEffect(Unit) {
        ProfilePromoStore.refresh(session?.accessToken)
        // Set only after refresh returns. An empty store then moves from the loading text to the
        // empty state.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        PageHeader("", "运营通知，可随时回看", onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when {
                // Both conditions are required. Cached announcements skip the loading text even
                // while the refresh is still running.
                loading && announcements.isEmpty() -> item { LoadingAnnouncements() }
                announcements.isEmpty() -> item { EmptyAnnouncements(chrome) }
                else -> item {
                    // Every row sits inside one lazy item, so the rows compose together, and the
                    // 12dp list spacing does not apply between rows.
                    Column {
                        announcements.forEach { announcement ->
                            AnnouncementListRow(announcement) { onOpenAnnouncement(announcement) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tappable row: the title, plus an optional summary and date on a single line each, with a
 * trailing arrow.
 */
@Composable
private fun AnnouncementListRow(
    announcement: RemoteAnnouncement,
    onClick: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    // Blank or whitespace-only summaries become null, so their spacer and text are skipped
    // entirely.
    val summary = announcement.summary?.trim()?.takeIf { it.isNotBlank() }
    // Keeps only the text before the first 'T', which drops a time part from an ISO-style
    // timestamp. If there is no 'T', the whole trimmed string is kept.
    val date = announcement.publishedAt?.trim()?.takeIf { it.isNotBlank() }?.substringBefore('T')
    Row(
        Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the text take all the width the arrow does not use, so long titles
        // ellipsize instead of pushing the arrow off.
        Column(Modifier.weight(1f)) {
            Text(
                text = announcement.title,
                color = chrome.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (summary != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = summary,
                    color = chrome.muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (date != null) {
                Spacer(Modifier.height(2.dp))
                Text(text = date, color = chrome.muted, fontSize = 12.sp)
            }
        }
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = chrome.muted.copy(alpha = 0.7f)
        )
    }
}

/** 正文全屏：[PageHeader] + 滚动区。 */
@Composable
fun AnnouncementPage(
    announcement: RemoteAnnouncement,
    onBack: () -> Unit
) {
    // Normalised the same way as in the row, so an empty summary gives no accent block and removes
    // no paragraphs.
    val summary = announcement.summary?.trim()?.takeIf { it.isNotBlank() }
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        PageHeader(announcement.title, "", onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            // The raw content is passed through; paragraph splitting and summary de-duplication
            // happen inside ArticleBody.
            ArticleBody(summary, announcement.content)
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** 摘要带强调条置顶，其后逐段展示正文。 */
@Composable
fun ArticleBody(summary: String?, content: String) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Recomputed only when the summary or content changes, not on every recomposition.
    val paragraphs = remember(summary, content) { articleParagraphs(content, summary) }
    // When there is no summary and no paragraphs, the bordered card is not drawn at all.
    if (summary == null && paragraphs.isEmpty()) return

    Column(
        Modifier
            .fillMaxWidth()
            .background(chrome.surface, RoundedCornerShape(20.dp))
            .border(1.dp, chrome.surfaceBorder, RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (summary != null) {
            // IntrinsicSize.Min sizes the row to its text, so the bar's fillMaxHeight matches the
            // summary's height instead of expanding.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(accent, RoundedCornerShape(2.dp))
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = summary,
                    modifier = Modifier.weight(1f),
                    color = chrome.onBackground.copy(alpha = 0.92f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp
                )
            }
        }
        paragraphs.forEach { paragraph ->
            Text(
                text = paragraph,
                color = chrome.onBackground.copy(alpha = 0.82f),
                fontSize = 15.sp,
                lineHeight = 26.sp
            )
        }
    }
}

/**
 * Turns the content into trimmed, non-blank paragraphs, leaving out any paragraph whose normalised
 * form equals the normalised summary.
 */
private fun articleParagraphs(content: String, skipSummary: String?): List<String> {
    // Trimmed first, and CRLF becomes LF, so the blank-line check below also catches Windows line
    // endings.
    val text = content.trim().replace("\r\n", "\n")
    // Blank content yields no paragraphs, which lets ArticleBody skip the card when there is no
    // summary either.
    if (text.isBlank()) return emptyList()
    // When there is no summary this stays empty, and the filterNot below then never removes
    // anything.
    val skip = skipSummary?.let(::normalizeArticleText).orEmpty()
    // Takes one of two split paths depending on whether the text contains a blank line. Either
    // way, each piece is trimmed and blank pieces are dropped before the summary comparison.
    return (if (text.contains("\n\n")) Regex("").takeIf { it.pattern.isNotEmpty() }?.let(text::split) ?: listOf(text) else text.split(*charArrayOf()))
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .filterNot { skip.isNotEmpty() && normalizeArticleText(it) == skip }
}

/**
 * Applied to both the summary and each paragraph, so the equality check compares the two in the
 * same form.
 */
private fun normalizeArticleText(value: String): String =
    value.replace(Regex(""), "").trimEnd(*charArrayOf())

/** 首次加载公告时的占位文字。 */
@Composable
private fun LoadingAnnouncements() {
    // Shown only while the first refresh is pending and nothing is cached.
    Text("正在加载…", color = LocalThemeChrome.current.muted, fontSize = 13.sp)
}

/** 没有公告时的空态。 */
@Composable
private fun EmptyAnnouncements(chrome: ThemeChrome) {
    // Takes chrome as a parameter, unlike LoadingAnnouncements, which reads the composition local
    // itself.
    Text("暂无公告", color = chrome.muted, fontSize = 13.sp)
}
