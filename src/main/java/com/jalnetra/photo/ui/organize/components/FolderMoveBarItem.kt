/*
 * Draws one chip in a horizontal list of destination folders, picking its folder by index from
 * folders. The chip that matches currentFolder gets an accent border, a faint accent fill and a
 * check mark, and tapping it does nothing. Tapping any other chip passes its full path to
 * onMoveToFolder.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Implements the composable item-content function type directly, so an instance can be passed
 * wherever a lazy list expects content for an index.
 */
private class FolderMoveBarItem(
    private val folders: List<String>,
    private val currentFolder: String,
    private val accent: Color,
    private val onMoveToFolder: (String) -> Unit,
    private val chrome: ThemeChrome,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within folders, or this lookup throws.
        val folder = folders[index]
        // Trailing slashes are stripped on both sides, so "Pictures/Trips/" and "Pictures/Trips"
        // count as the same folder.
        val isCurrent = folder.trimEnd('/') == currentFolder.trimEnd('/')
        val shape = RoundedCornerShape(21.dp)
        // The border is always 1.dp wide and only its color changes, so the chip keeps the same
        // size whether or not it is current.
        val itemModifier = Modifier
            .height(42.dp)
            .clip(shape)
            .border(1.dp, if (isCurrent) accent.copy(alpha = 0.55f) else Color.Transparent, shape)
            .noRippleClickable { if (!isCurrent) onMoveToFolder(folder) }

        GlassCard(itemModifier, 21) {
            Row(
                Modifier
                    .height(42.dp)
                    .background(if (isCurrent) accent.copy(alpha = 0.10f) else Color.Transparent, shape)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                if (isCurrent) {
                    Icon(Icons.Rounded.Check, contentDescription = null, tint = accent, modifier = Modifier.size(16.dp))
                }
                // Shows only the last path segment: "DCIM/Camera/" is trimmed to "DCIM/Camera" and
                // then cut after the last slash to "Camera". A path with no slash is shown whole.
                Text(
                    text = folder.trimEnd('/').substringAfterLast('/').ifBlank { "" },
                    color = chrome.onBackground,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}
