/*
 * Turns an ActivityResult callback into a call to handleViewModelResult, holding the view model,
 * an object ref and Compose states; unlike ScopedResultHandler it keeps no coroutine scope,
 * context or fourth state.
 */
package com.jalnetra.photo

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.internal.Ref

class ViewModelResultHandler(
    val viewModel: MediaViewModel,
    val objectRef: Ref.ObjectRef<*>,
    val firstState: MutableState<*>,
    val intState: MutableIntState,
    val secondState: MutableState<*>,
    val readState: State<*>,
    val thirdState: MutableState<*>,
) : (ActivityResult) -> Any? {

    override fun invoke(result: ActivityResult): Any? {
        // The seven stored values go first in declaration order and the result is appended last.
        return handleViewModelResult(viewModel, objectRef, firstState, intState, secondState, readState, thirdState, result)
    }
}
