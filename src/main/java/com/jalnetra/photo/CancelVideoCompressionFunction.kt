/*
 * Binds a MediaViewModel into a one-argument callback that cancels the video compression
 * identified by the given path.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity, name and JVM signature passed here are the metadata that identify which method this
 * reference stands for.
 */
private class CancelVideoCompressionFunction(receiver: MediaViewModel) :
    FunctionReferenceImpl(1, receiver, MediaViewModel::class.java, "cancelVideoCompression", "cancelVideoCompression(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(path: String) = (receiver as MediaViewModel).cancelVideoCompression(path)
}
