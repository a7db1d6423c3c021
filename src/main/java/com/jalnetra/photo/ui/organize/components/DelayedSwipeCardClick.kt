package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.State

internal suspend fun delayedSwipeCardClick(
    latestOnClick: State<() -> Unit>,
) {
    // Cancelling this coroutine during the 280 ms wait drops the click.
    kotlinx.coroutines.delay(280)
    readLatestOnClick(latestOnClick)()
}

// Reads the newest click callback at the moment the delay ends.
private fun readLatestOnClick(latestOnClick: State<() -> Unit>): () -> Unit = latestOnClick.value
