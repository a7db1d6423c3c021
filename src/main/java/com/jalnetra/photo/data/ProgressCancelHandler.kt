/*
 * When invoked, cancels the job held in the shared reference, if any, ignoring the cause.
 */
package com.jalnetra.photo.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private class ProgressCancelHandler(
    private val progressJob: Ref.ObjectRef<Job?>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        progressJob.element?.cancel()
    }
}
