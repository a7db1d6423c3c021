/*
 * Suspends until the view model's settings store this choice.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel

/** 持久化为不再弹出永久删除警告。 */
internal suspend fun suppressPermanentDeleteWarning(viewModel: MediaViewModel) {
    viewModel.settings.setSuppressPermanentDeleteWarning(true)
}
