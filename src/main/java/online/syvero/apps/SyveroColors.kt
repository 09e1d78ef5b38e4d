/*
 * Holds the app's named theme colours in one immutable value with two fixed instances, a light one
 * and a dark one, plus a composition local that supplies the light palette unless a caller
 * provides another. Composables read the current palette from the local instead of receiving
 * colours as parameters. The isDark flag lets callers branch on the active theme without comparing
 * individual colours.
 */
package online.syvero.apps

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Theme colour palette.
 */
data class SyveroColors(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val surfaceSubtle: Color,
    val headerBg: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val lime: Color,
    val ink: Color,
    val ctaBg: Color,
    val ctaFg: Color,
    val secondaryBtnBg: Color,
    val secondaryBtnFg: Color,
    val trustBg: Color,
    val trustFg: Color,
    val warnBg: Color,
    val warnFg: Color,
    val dangerBg: Color,
    val dangerFg: Color,
    val navBg: Color,
    val navIndicator: Color,
)

/**
 * Light palette: ink is the same value as textPrimary, and the call-to-action pair is a dark
 * background with a white foreground.
 */
val LightSyveroColors = SyveroColors(
    isDark = false,
    bg = Color(0xFFF5F7F1),
    surface = Color(0xFFFFFFFF),
    surfaceElevated = Color(0xFFFBFCF8),
    surfaceSubtle = Color(0xFFEEF1E8),
    headerBg = Color(0xFFFFFFFF),
    border = Color(0xFFDDE2D4),
    textPrimary = Color(0xFF161A11),
    textSecondary = Color(0xFF596050),
    lime = Color(0xFFB8F04A),
    ink = Color(0xFF161A11),
    ctaBg = Color(0xFF1D2616),
    ctaFg = Color(0xFFFFFFFF),
    secondaryBtnBg = Color(0xFFE6ECDA),
    secondaryBtnFg = Color(0xFF1D2616),
    trustBg = Color(0xFFE4F3D9),
    trustFg = Color(0xFF285D19),
    warnBg = Color(0xFFFFF2D4),
    warnFg = Color(0xFF7A4B00),
    dangerBg = Color(0xFFFDE3E0),
    dangerFg = Color(0xFFA3261B),
    navBg = Color(0xFFFFFFFF),
    navIndicator = Color(0xFFDBF4AC),
)

/**
 * Dark palette: lime is the same value as in the light palette, and here it also serves as ctaBg
 * and trustFg. Ink stays near-black, equal to bg, so ink is dark in both palettes.
 */
val DarkSyveroColors = SyveroColors(
    isDark = true,
    bg = Color(0xFF0E110B),
    surface = Color(0xFF171B13),
    surfaceElevated = Color(0xFF1F2419),
    surfaceSubtle = Color(0xFF13170F),
    headerBg = Color(0xFF12160E),
    border = Color(0xFF2D3426),
    textPrimary = Color(0xFFF1F4EA),
    textSecondary = Color(0xFFA7AF9B),
    lime = Color(0xFFB8F04A),
    ink = Color(0xFF0E110B),
    ctaBg = Color(0xFFB8F04A),
    ctaFg = Color(0xFF0E110B),
    secondaryBtnBg = Color(0xFF272E20),
    secondaryBtnFg = Color(0xFFE4EAD8),
    trustBg = Color(0xFF1B2E14),
    trustFg = Color(0xFFB8F04A),
    warnBg = Color(0xFF33280F),
    warnFg = Color(0xFFF5C46B),
    dangerBg = Color(0xFF3A1714),
    dangerFg = Color(0xFFFF8A7E),
    navBg = Color(0xFF12160E),
    navIndicator = Color(0xFF3B4B22),
)

/** Palette of the current theme; the root provides the light or dark one. */
val LocalSyveroColors = compositionLocalOf { LightSyveroColors }
