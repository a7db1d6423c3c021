/*
 * Defines the fixed set of selectable app themes. Each entry pairs a display label with a
 * three-colour background list, two glow colours, an accent and the ThemeChrome that supplies
 * text, surface and danger colours. Four light entries build ThemeChrome directly with isLight =
 * true, while the eight dark entries pass only onBackground, muted and a top colour to darkChrome.
 * A stored string is turned back into an entry through fromStorage by matching the enum name.
 */
package com.jalnetra.photo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The three lone Color parameters share a type and every entry passes them by position, so
 * swapping glowTop, glowBottom or accent here would still compile but shift colours across all
 * themes.
 */
enum class AppThemePreset(
    val label: String,
    val background: List<Color>,
    val glowTop: Color,
    val glowBottom: Color,
    val accent: Color,
    val chrome: ThemeChrome,
) {
    /**
     * CREAM is also what fromStorage returns for any unmatched string. On light themes the recycle
     * bin preview paints its backdrop with background[0], so each list needs at least one colour.
     */
    CREAM(
        "奶油",
        listOf(Color(0xFFF8F9F7), Color(0xFFF5F7F4), Color(0xFFF3F5F2)),
        Color(0x335B8DEF),
        Color(0x2255B88A),
        Color(0xFF5B8DEF),
        ThemeChrome(
            onBackground = Color(0xFF202124),
            muted = Color(0xFF8A8F98),
            surface = Color.White,
            surfaceAlt = Color(0xFFEAF1FF),
            surfaceBorder = Color(0xFFDCE1DC),
            emptySurface = Color(0xFFEAF1FF),
            danger = Color(0xFFE87575),
            isLight = true,
        ),
    ),
    HERB(
        "薄荷",
        listOf(Color(0xFFF7F8F4), Color(0xFFF4F6F0), Color(0xFFF2F4EC)),
        Color(0x3370C9A3),
        Color(0x24E5F5EC),
        Color(0xFF70C9A3),
        ThemeChrome(
            onBackground = Color(0xFF202124),
            muted = Color(0xFF8A8F98),
            surface = Color.White,
            surfaceAlt = Color(0xFFE5F5EC),
            surfaceBorder = Color(0xFFD8E4DC),
            emptySurface = Color(0xFFE5F5EC),
            danger = Color(0xFFE98383),
            isLight = true,
        ),
    ),
    FILM(
        "胶片",
        listOf(Color(0xFFFBF8F4), Color(0xFFF8F3EC), Color(0xFFF5EADF)),
        Color(0x33E6A27D),
        Color(0x2269B79A),
        Color(0xFFE6A27D),
        ThemeChrome(
            onBackground = Color(0xFF332C28),
            muted = Color(0xFF958B84),
            surface = Color.White,
            surfaceAlt = Color(0xFFF5EADF),
            surfaceBorder = Color(0xFFE6DCD2),
            emptySurface = Color(0xFFF5EADF),
            danger = Color(0xFFDF7770),
            isLight = true,
        ),
    ),
    /**
     * Unlike the three light entries above, this one uses a non-white surface and an emptySurface
     * that differs from surfaceAlt.
     */
    XUANZHI(
        "宣纸",
        listOf(Color(0xFFF7F3EA), Color(0xFFF3EEE4), Color(0xFFEFE8DC)),
        Color(0x28E8DCC8),
        Color(0x18D4C8B4),
        Color(0xFF3E8F78),
        ThemeChrome(
            onBackground = Color(0xFF2C261C),
            muted = Color(0xFF8A8074),
            surface = Color(0xFFFFFCF6),
            surfaceAlt = Color(0xFFF6F0E6),
            surfaceBorder = Color(0xFFD9D0C2),
            emptySurface = Color(0xFFEBE4D6),
            danger = Color(0xFFD45A4C),
            isLight = true,
        ),
    ),
    /**
     * From here on chrome comes from darkChrome, so any ThemeChrome field beyond the three colours
     * given here is decided inside that helper.
     */
    GLACIER(
        "冰川",
        listOf(Color(0xFF0E131B), Color(0xFF15222E), Color(0xFF11161F)),
        Color(0x40A9D8E8),
        Color(0x36779DB8),
        Color(0xFFC4E6F2),
        darkChrome(
            onBackground = Color(0xFFF3F7FB),
            muted = Color(0xFFA4B3C2),
            top = Color(0xB81C2A38),
        ),
    ),
    OCEAN(
        "深海",
        listOf(Color(0xFF081424), Color(0xFF0D283D), Color(0xFF0C1626)),
        Color(0x4048C6EF),
        Color(0x363A7BD5),
        Color(0xFF82DDF5),
        darkChrome(
            onBackground = Color(0xFFF0F7FC),
            muted = Color(0xFF92B4C8),
            top = Color(0xB8142C40),
        ),
    ),
    VIOLET(
        "暮紫",
        listOf(Color(0xFF170F22), Color(0xFF2A1736), Color(0xFF111121)),
        Color(0x408E6CEF),
        Color(0x36E574BC),
        Color(0xFFD5A6FF),
        darkChrome(
            onBackground = Color(0xFFF7F3FC),
            muted = Color(0xFFB6A6C6),
            top = Color(0xB82A1C38),
        ),
    ),
    SUNSET(
        "暖霞",
        listOf(Color(0xFF1E1219), Color(0xFF351D23), Color(0xFF171420)),
        Color(0x40FF8B79),
        Color(0x36F4B860),
        Color(0xFFFFB49F),
        darkChrome(
            onBackground = Color(0xFFFBF4F0),
            muted = Color(0xFFC4A898),
            top = Color(0xB838241F),
        ),
    ),
    FOREST(
        "青岚",
        listOf(Color(0xFF0B1815), Color(0xFF112925), Color(0xFF101A21)),
        Color(0x404BD6AE),
        Color(0x363D8F89),
        Color(0xFF9DE9C9),
        darkChrome(
            onBackground = Color(0xFFF0F8F4),
            muted = Color(0xFF96B8AC),
            top = Color(0xB8162C28),
        ),
    ),
    ROSE(
        "绯樱",
        listOf(Color(0xFF1A1017), Color(0xFF2C1A25), Color(0xFF14111B)),
        Color(0x40E88BB0),
        Color(0x36A86A9E),
        Color(0xFFF2B8CE),
        darkChrome(
            onBackground = Color(0xFFFBF3F6),
            muted = Color(0xFFC4A4B0),
            top = Color(0xB8341E28),
        ),
    ),
    AMBER(
        "琥珀",
        listOf(Color(0xFF18130C), Color(0xFF291F10), Color(0xFF151218)),
        Color(0x40E8B25A),
        Color(0x36B8862E),
        Color(0xFFF2CE9A),
        darkChrome(
            onBackground = Color(0xFFFBF6EE),
            muted = Color(0xFFC4B090),
            top = Color(0xB8322618),
        ),
    ),
    /**
     * The semicolon after this last entry is required because the enum body goes on to declare a
     * companion object.
     */
    MONO(
        "玄墨",
        listOf(Color(0xFF0E0F12), Color(0xFF181B20), Color(0xFF101114)),
        Color(0x409AA4B4),
        Color(0x36565E6E),
        Color(0xFFC2C9D6),
        darkChrome(
            onBackground = Color(0xFFF2F3F5),
            muted = Color(0xFFA6ADB8),
            top = Color(0xB81A1D22),
        ),
    );

    companion object {
        /**
         * Compares against each entry's name, not its label, and is case-sensitive. Where valueOf
         * would throw for an unknown string, this falls back to CREAM, so renaming an entry makes
         * values stored under the old name load as CREAM.
         */
        fun fromStorage(value: String): AppThemePreset =
            entries.firstOrNull { it.name == value } ?: CREAM
    }
}
