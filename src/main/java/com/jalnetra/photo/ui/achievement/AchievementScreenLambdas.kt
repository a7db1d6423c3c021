/*
 * Supplies a composable lazy-list item lambda that renders one fixed section title.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val lambda1: @Composable LazyItemScope.() -> Unit = { SectionTitle("整理足迹") }
