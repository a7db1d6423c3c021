/*
 * Shows one release note from a list as a full-width glass card, looked up by index so it can
 * serve as a lazy list's item content, with the shared chrome and accent passed on to the card
 * body.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.ThemeChrome

// Item content of the update log list: one release note per full-width glass card.
internal class ReleaseNoteItem(
    private val items: List<ReleaseNote>,
    private val chrome: ThemeChrome,
    private val accent: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so an index of items.size or more throws.
        val note = items[index]
        GlassCard(Modifier.fillMaxWidth()) { ReleaseNoteCardBody(note, chrome, accent) }
    }
}
