/*
 * Adapts a MediaViewModel into a two-argument callback that deletes the compressed video at a path
 * and reports a Boolean outcome.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteCompressedVideoFunction(receiver: MediaViewModel) :
    FunctionReferenceImpl(2, receiver, MediaViewModel::class.java, "deleteCompressedVideo", "deleteCompressedVideo(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V", 0),
    Function2<String, (Boolean) -> Unit, Any?> {
    /**
     * onResult is forwarded unchanged, so when and on which thread it runs is decided by
     * deleteCompressedVideo.
     */
    override fun invoke(path: String, onResult: (Boolean) -> Unit) =
        (receiver as MediaViewModel).deleteCompressedVideo(path, onResult)
}
