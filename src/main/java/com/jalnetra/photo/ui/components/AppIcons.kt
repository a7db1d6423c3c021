package com.jalnetra.photo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info

/** Icons the shared components fall back to. */
object AppIcons {
    val Info = Icons.Rounded.Info
}
