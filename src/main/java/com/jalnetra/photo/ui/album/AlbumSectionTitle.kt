/*
 * Draws the header for one search section in a lazy list as the section title, a middle dot and
 * the number of hits in muted semibold 13sp text, so a section with 12 hits reads as its title
 * followed by · 12.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.theme.ThemeChrome

@Composable
internal fun AlbumSectionTitle(
    scope: LazyItemScope,
    section: AlbumSearchSection,
    chrome: ThemeChrome,
) = with(scope) {
    Text(
        "${section.title} · ${section.hits.size}",
        modifier = Modifier.padding(start = 2.dp, top = 14.dp, bottom = 6.dp),
        color = chrome.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
