/*
 * Binds a MediaViewModel into a zero-argument callback that clears the finished entries from its
 * video compression task list.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearFinishedVideoCompressionTasksFunction(receiver: MediaViewModel) :
    FunctionReferenceImpl(0, receiver, MediaViewModel::class.java, "clearFinishedVideoCompressionTasks", "clearFinishedVideoCompressionTasks()V", 0),
    Function0<Any?> {
    /**
     * No arguments are taken, so every call clears whatever finished tasks the view model holds at
     * that moment.
     */
    override fun invoke() = (receiver as MediaViewModel).clearFinishedVideoCompressionTasks()
}
