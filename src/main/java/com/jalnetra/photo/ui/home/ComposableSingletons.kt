/*
 * Keeps two composable list-item lambdas in a singleton object, so every caller shares the same
 * instances. One renders Brand() and the other a 4 dp vertical spacer.
 */
package com.jalnetra.photo.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.components.Brand

object ComposableSingletonsHomeScreenKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Brand()
    }
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
