/*
 * Cleanup for a DisposableEffect that cancels a job held in a shared mutable box, then detaches a
 * lifecycle observer from the owner's lifecycle.
 */
package com.jalnetra.photo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private class PhotoAppYieldJobDisposable(
    private val yieldJob: Ref.ObjectRef<Job?>,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // The box is read at dispose time, so whichever job was stored last is the one cancelled.
        // A null element means no job is pending and nothing is cancelled.
        yieldJob.element?.cancel()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
