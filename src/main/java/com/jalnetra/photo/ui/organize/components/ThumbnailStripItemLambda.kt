/*
 * Renders one 58 dp thumbnail in a horizontal strip of media items, with its look set by whether
 * the item is current, selected or pending deletion. A class instance captures the list, the
 * current index, both URI sets and the callbacks, and invoke draws the entry for one index. Both
 * sets are looked up by each item's URI string. A tap performs haptic feedback and then passes the
 * tapped index to onJump.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.coral
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.theme.mint
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * All state arrives through the constructor, so a changed selection or current index needs a new
 * instance for the strip to show it.
 */
class ThumbnailStripItemLambda(
    private val items: List<MediaItem>,
    private val currentIndex: Int,
    private val selectedUris: Set<String>,
    private val pendingDeleteUris: Set<String>,
    private val haptic: HapticFeedback,
    private val onJump: (Int) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val i = index
        // The index must lie within items, or this lookup throws.
        val item = items[i]
        val uriStr = item.uri.toString()
        val isCurrent = i == currentIndex
        val isPendingDelete = pendingDeleteUris.contains(uriStr)
        val isSelected = selectedUris.contains(uriStr)
        val shape = RoundedCornerShape(9.dp)
        // The checks run in priority order: an item that is both selected and pending deletion
        // gets a coral border, not a mint one.
        val borderColor = when {
            isPendingDelete -> coral
            isSelected -> mint
            isCurrent -> mint
            else -> androidx.compose.ui.graphics.Color.Transparent
        }
        // Tapping a thumbnail gives haptic feedback and jumps to that item
        val onTap: () -> Unit = remember(haptic, onJump, i) {
            {
                // Remember is keyed on haptic, onJump and the index, so the tap lambda is rebuilt
                // only when one of these changes.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onJump(i)
            }
        }
        // The border is 2 dp when any flag is set and 0 dp otherwise.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(shape)
                .border(if (isCurrent || isSelected || isPendingDelete) 2.dp else 0.dp, borderColor, shape)
                .noRippleClickable(onTap),
            contentAlignment = Alignment.TopStart,
        ) {
            // The thumbnail is drawn first so that both overlays sit on top of it.
            MediaThumbnail(item.uri, Modifier.fillMaxSize(), 160)
            // The else-if makes pending deletion win: such an item shows the dimmed delete overlay
            // and never the selection check.
            if (isPendingDelete) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.46f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Delete, contentDescription = null, tint = coral, modifier = Modifier.size(18.dp))
                }
            } else if (isSelected) {
                // The check badge is pinned to the top-right corner, overriding the box's
                // top-start default.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(mint),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Check, contentDescription = null, tint = ink, modifier = Modifier.size(11.dp))
                }
            }
        }
    }
}
