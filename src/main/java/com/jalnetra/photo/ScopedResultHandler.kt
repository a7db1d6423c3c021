/*
 * Adapts an (ActivityResult) -> Any? callback to handleScopedResult by holding the coroutine
 * scope, view model, context and Compose states that call needs, so one instance can be passed
 * wherever such a callback is expected.
 */
package com.jalnetra.photo

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class ScopedResultHandler(
    val scope: CoroutineScope,
    val objectRef: Ref.ObjectRef<*>,
    val firstState: MutableState<*>,
    val viewModel: MediaViewModel,
    val context: Context,
    val intState: MutableIntState,
    val secondState: MutableState<*>,
    val readState: State<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : (ActivityResult) -> Any? {

    override fun invoke(result: ActivityResult): Any? {
        // The states use star projections, so the compiler cannot catch two of them passed in the
        // wrong position; the order must follow handleScopedResult, with the result last.
        return handleScopedResult(scope, objectRef, firstState, viewModel, context, intState, secondState, readState, thirdState, fourthState, result)
    }
}
