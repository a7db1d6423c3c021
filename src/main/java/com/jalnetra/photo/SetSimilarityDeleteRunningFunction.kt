/*
 * Adapts a MediaViewModel into a Boolean callback that marks whether a similarity deletion is
 * currently in progress.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetSimilarityDeleteRunningFunction(
    receiver: MediaViewModel,
) : FunctionReferenceImpl(1, receiver, MediaViewModel::class.java, "setSimilarityDeleteRunning", "setSimilarityDeleteRunning(Z)V", 0),
    Function1<Boolean, Any?> {
    /**
     * Both true and false are forwarded, so callers must send false themselves to end the running
     * state.
     */
    override fun invoke(running: Boolean) {
        (receiver as MediaViewModel).setSimilarityDeleteRunning(running)
    }
}
