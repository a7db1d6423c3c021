/*
 * Cleanup for a DisposableEffect that detaches two observers the caller registered: a content
 * observer on the context's content resolver, and a lifecycle observer on the owner's lifecycle.
 */
package com.jalnetra.photo

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class PhotoAppObserverDisposable(
    private val context: Context,
    private val observer: ContentObserver,
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Once this runs, the observer stops getting content change callbacks after the effect
        // leaves composition.
        context.contentResolver.unregisterContentObserver(observer)
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}
