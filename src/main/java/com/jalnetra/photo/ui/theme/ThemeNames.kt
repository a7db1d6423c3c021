package com.jalnetra.photo.ui.theme

// Some callers spell the colors and locals with the other case.
val Ink = ink
val Paper = paper
val Muted = muted
val Mint = mint
val Coral = coral
val Vip = vip
val localAppAccent = LocalAppAccent
val localThemeChrome = LocalThemeChrome
