/*
 * Wraps one big-video row as a composable lambda. It stores fifteen row values: the media item, an
 * optional compression task, four flags, seven callbacks, and the row's index and total. When
 * Compose invokes it with a Composer and an int, it passes all of them, in the order they were
 * captured, to bigVideoRowLambda.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composer
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem

internal class BigVideoStrategyLambda18(private val item: MediaItem,
    private val entity: VideoCompressionTaskEntity?,
    private val favorite: Boolean,
    private val selected: Boolean,
    private val checked: Boolean,
    private val enabled: Boolean,
    private val onDoubleClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onClick: () -> Unit,
    private val onDelete: () -> Unit,
    private val onOpen: () -> Unit,
    private val onSelect: (Boolean) -> Unit,
    private val onFolder: () -> Unit,
    private val index: Int,
    private val total: Int) : Function2<Composer,Int,Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // The Composer and int from Compose go last, after the captured values.
    bigVideoRowLambda(
          item,
          entity,
          favorite,
          selected,
          checked,
          enabled,
          onDoubleClick,
          onLongClick,
          onClick,
          onDelete,
          onOpen,
          onSelect,
          onFolder,
          index,
          total, p1, p2)
  }
}
