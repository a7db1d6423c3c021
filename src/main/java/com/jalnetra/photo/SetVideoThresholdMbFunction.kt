/*
 * Binds a MediaViewModel into a callback that sets the video size threshold in megabytes.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetVideoThresholdMbFunction(receiver: MediaViewModel) :
    FunctionReferenceImpl(1, receiver, MediaViewModel::class.java, "setVideoThresholdMb", "setVideoThresholdMb(I)V", 0),
    Function1<Int, Any?> {
    /**
     * No range check happens here; mb reaches setVideoThresholdMb exactly as given.
     */
    override fun invoke(mb: Int) = (receiver as MediaViewModel).setVideoThresholdMb(mb)
}
