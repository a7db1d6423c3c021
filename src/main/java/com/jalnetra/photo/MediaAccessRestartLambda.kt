/*
 * Wraps a fixed set of captured arguments as a (Composer, Int) function that reruns
 * restartMediaAccessContent with them.
 */
package com.jalnetra.photo

import androidx.compose.runtime.Composer

class MediaAccessRestartLambda(
    val accessState: MediaAccessState,
    val count: Int,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val text: String,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, force: Int): Any? {
        // The argument order must match restartMediaAccessContent's parameters, and because all
        // five actions share the type () -> Unit, swapping two would still compile.
        return restartMediaAccessContent(accessState, count, firstAction, secondAction, thirdAction, text, fourthAction, fifthAction, changed, defaults, composer, force)
    }
}
