/*
 * A DisposableEffect result whose dispose does nothing, for effects with no cleanup.
 */
package com.jalnetra.photo

import androidx.compose.runtime.DisposableEffectResult

private class PhotoAppEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
