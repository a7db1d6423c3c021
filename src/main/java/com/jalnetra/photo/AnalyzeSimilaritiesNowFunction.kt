/*
 * Wraps a MediaViewModel as a zero-argument callback that starts similarity analysis right away
 * when invoked.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.AdaptedFunctionReference

private class AnalyzeSimilaritiesNowFunction(
    receiver: MediaViewModel,
) : AdaptedFunctionReference(0, receiver, MediaViewModel::class.java, "analyzeSimilaritiesNow", "analyzeSimilaritiesNow(Z)V", 0),
    Function0<Any?> {
    /**
     * The signature names a Boolean parameter, but the call passes none, so the method's default
     * value applies.
     */
    override fun invoke() {
        (receiver as MediaViewModel).analyzeSimilaritiesNow()
    }
}
