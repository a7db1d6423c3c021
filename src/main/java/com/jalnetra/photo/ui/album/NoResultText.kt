/*
 * Shows a muted empty-result message that embeds a hint built from the selected tags and the
 * trimmed search query.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

@Composable
fun LazyItemScope.NoResultText(
    chrome: ThemeChrome,
    selectedTags: MutableState<List<String>>,
    searchQuery: MutableState<String>,
) {
    // Tags are joined with an ideographic comma, and the " · " separator is added only if tags
    // were written first; for example, tags [a, b] and query " x " give "a、b · x".
    val hint = buildString {
        if (selectedTags.value.isNotEmpty()) {
            append(selectedTags.value.joinToString("、"))
        }
        val q = searchQuery.value.trim()
        // If there are no tags and the query is blank, the hint stays empty and the message shows
        // nothing inside its quote marks.
        if (q.isNotBlank()) {
            if (isNotEmpty()) append(" · ")
            append(q)
        }
    }
    Text(
        text = "没有找到「$hint」",
        color = chrome.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 2.dp, top = 20.dp),
    )
}
