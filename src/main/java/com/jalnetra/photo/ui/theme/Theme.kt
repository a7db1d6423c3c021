/*
 * Applies a selectable theme preset across the app and holds its fixed palette. PhotoTheme
 * publishes the preset, its chrome and an animated accent through composition locals, sets the
 * system bar icon appearance and builds a Material 3 colour scheme from them. AuroraBackground
 * separately paints the preset's three background colours as a linear gradient under two radial
 * glows, with the content on top. Both composables and all three locals default to the CREAM
 * preset, so readers outside a provider see CREAM values.
 */
package com.jalnetra.photo.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

val ink = Color(0xFF0B1020)
/**
 * Translucent fill used as the fixed surface colour of the dark Material scheme.
 */
val panel = Color(0xB8232B43)
val raised = Color(0xB837405E)
val paper = Color(0xFFF7F8FF)
val muted = Color(0xFFB2B8CB)
val mint = Color(0xFFA9F3D0)
val coral = Color(0xFFFF8B79)
val warm = Color(0xFFF4B860)
/**
 * Same colour as warm at a low alpha, for tinted backgrounds.
 */
val warmSoft = Color(0x26F4B860)
val vip = Color(0xFFC9A15B)
val vipSoft = Color(0xFFF3EAD6)
val vipDeep = Color(0xFF2B241A)
val vipBronze = Color(0xFF8A6E4A)
val vipBronzeEnd = Color(0xFF6F5738)
val vipIvory = Color(0xFFF6EBDA)

val LocalAppAccent = staticCompositionLocalOf { AppThemePreset.CREAM.accent }
val LocalAppThemePreset = staticCompositionLocalOf { AppThemePreset.CREAM }
val LocalThemeChrome = staticCompositionLocalOf { AppThemePreset.CREAM.chrome }
/**
 * Light chrome gets the opaque vipSoft; dark chrome gets vip at 16% alpha so the panel beneath
 * shows through.
 */
fun vipFill(chrome: ThemeChrome): Color =
    if (chrome.isLight) vipSoft else vip.copy(alpha = 0.16f)

val glassPanel = Color(0x1AFFFFFF)
val glassPanelDark = Color(0x0EFFFFFF)
val glassBorder = Color(0x16FFFFFF)
val glassHighlight = Color(0x12FFFFFF)

// Chrome for dark presets: glass panels with a coral accent.
internal fun darkChrome(onBackground: Color, muted: Color, top: Color): ThemeChrome =
    ThemeChrome(onBackground, muted, glassPanel, glassPanelDark, glassBorder, top, coral)

const val CardCorner = 20
const val IconWellCorner = 12

@Composable
fun AuroraBackground(
    modifier: Modifier = Modifier,
    preset: AppThemePreset = AppThemePreset.CREAM,
    content: @Composable () -> Unit,
) {
    // Needs preset.background to hold at least three colours (indexes 0 to 2). On a preset change
    // each stop fades over 280 ms and the glows over 320 ms.
    val backgroundStart by animateColorAsState(preset.background[0], tween(280), label = "themeBackgroundStart")
    val backgroundMiddle by animateColorAsState(preset.background[1], tween(280), label = "themeBackgroundCenter")
    val backgroundEnd by animateColorAsState(preset.background[2], tween(280), label = "themeBackgroundEnd")
    val topGlow by animateColorAsState(preset.glowTop, tween(320), label = "themeTopGlow")
    val bottomGlow by animateColorAsState(preset.glowBottom, tween(320), label = "themeBottomGlow")
    // With the middle stop at 0.42, the gap from first to middle colour is shorter than from
    // middle to end.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    0.0f to backgroundStart,
                    0.42f to backgroundMiddle,
                    1.0f to backgroundEnd
                )
            )
    ) {
        // The glow centre and radius are pixel values, not dp, so the glow keeps the same pixel
        // size and position on every screen density.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(topGlow, Color.Transparent),
                        center = Offset(80f, 120f),
                        radius = 820f
                    )
                )
        )
        // Drawn after the top glow, so it paints over it where the two overlap; on small screens
        // its centre can lie off-screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(bottomGlow, Color.Transparent),
                        center = Offset(1050f, 1650f),
                        radius = 950f
                    )
                )
        )
        // Drawn last, above both glow layers.
        content()
    }
}

@Composable
fun PhotoTheme(
    preset: AppThemePreset = AppThemePreset.CREAM,
    content: @Composable () -> Unit
) {
    val chrome = preset.chrome
    // Only the accent animates; the chrome and colour scheme switch at once.
    val accent by animateColorAsState(preset.accent, tween(240), label = "themeAccent")
    val view = LocalView.current
    // SideEffect runs after each successful composition, so the bar icons track the current
    // chrome: light chrome gives dark icons.
    SideEffect {
        // With no Activity in the context chain, such as a preview context, the bars are left
        // unchanged.
        findActivity(view.context)?.window?.let { w ->
            val ctrl = WindowCompat.getInsetsController(w, view)
            ctrl.isAppearanceLightStatusBars = chrome.isLight
            ctrl.isAppearanceLightNavigationBars = chrome.isLight
        }
    }
    CompositionLocalProvider(
        LocalAppAccent provides accent,
        LocalAppThemePreset provides preset,
        LocalThemeChrome provides chrome
    ) {
        val colorScheme = if (chrome.isLight) {
            lightColorScheme(
                primary = accent,
                onPrimary = chrome.onAccent,
                background = preset.background[0],
                onBackground = chrome.onBackground,
                surface = chrome.surface,
                onSurface = chrome.onBackground
            )
        } else {
            // This branch sets no onBackground, so the darkColorScheme default applies, and its
            // surface is the fixed panel, not chrome.surface.
            darkColorScheme(
                primary = accent,
                onPrimary = chrome.onAccent,
                background = preset.background[0],
                surface = panel,
                onSurface = chrome.onBackground
            )
        }
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity is found; a chain ending in
 * a non-wrapper context returns null.
 */
private fun findActivity(context: Context): Activity? {
    var ctx = context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
