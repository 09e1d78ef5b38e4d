package online.syvero.apps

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
