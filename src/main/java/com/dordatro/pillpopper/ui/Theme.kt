/*
 * Defines the app's light and dark palettes, its two font families and a Material 3 type scale,
 * and wraps content in them through PillTheme. PillTheme picks one palette from the dark flag,
 * maps its colours onto Material colour slots, and provides the same palette object through
 * LocalPalette. Composables then read either MaterialTheme values or the raw palette through
 * palette().
 */
package com.dordatro.pillpopper.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dordatro.pillpopper.R

/**
 * Light is the default; both palettes are applied through [PillTheme].
 */
val LightPalette = Palette(
    Color(0xFFF3F6F5),
    Color(0xFFFFFFFF),
    Color(0xFFE6F4F1),
    Color(0xFF1E293B),
    Color(0xFF5C6B7A),
    Color(0xFF0F766E),
    Color(0xFFF4FFFC),
    Color(0xFF99F6E4),
    Color(0xFF334155),
    Color(0xFFF7FFFD),
    Color(0xFFD5E4E0),
    Color(0xFF9A3412),
)

/**
 * Palette takes its colours by position, so each argument here must line up with the same slot in
 * LightPalette.
 */
val DarkPalette = Palette(
    Color(0xFF0F172A),
    Color(0xFF1E293B),
    Color(0xFF134E4A),
    Color(0xFFF1F5F9),
    Color(0xFF94A3B8),
    Color(0xFF2DD4BF),
    Color(0xFF042F2E),
    Color(0xFF99F6E4),
    Color(0xFF020617),
    Color(0xFFF8FAFC),
    Color(0xFF334155),
    Color(0xFFFDBA74),
)

/**
 * Code that calls palette() outside any PillTheme gets LightPalette from this default. A static
 * local recomposes everything below its provider when the value changes, which happens only when
 * the dark flag flips.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

/**
 * Loaded from res/font; displayFont covers headlines and titleLarge, BodyFont the remaining styles
 * set below.
 */
val BodyFont = FontFamily(Font(R.font.figtree))
val displayFont = FontFamily(Font(R.font.fraunces))

/**
 * Styles not listed here keep Material's default styles rather than BodyFont.
 */
private val PillType = Typography(
    headlineLarge = TextStyle(
        fontFamily = displayFont, fontWeight = FontWeight.SemiBold,
        fontSize = 32.sp, lineHeight = 36.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = displayFont, fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp, lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = displayFont, fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp, lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = BodyFont,
        fontSize = 16.sp, lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = BodyFont,
        fontSize = 14.sp, lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = BodyFont,
        fontSize = 12.sp, lineHeight = 16.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
    ),
)

/**
 * Returns the palette provided by the nearest enclosing PillTheme.
 */
@Composable
fun palette(): Palette = LocalPalette.current

@Composable
fun PillTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The same palette feeds both the colour scheme and LocalPalette, so the two always agree.
    val c = if (dark) DarkPalette else LightPalette
    val colorScheme = if (dark) {
        // In dark mode secondary uses mint, while the light scheme reuses primary. Slots not set
        // here keep the library's defaults.
        darkColorScheme(
            primary = c.primary,
            onPrimary = c.onPrimary,
            secondary = c.mint,
            background = c.bg,
            onBackground = c.fg,
            surface = c.surface,
            onSurface = c.fg,
            surfaceVariant = c.surface2,
            onSurfaceVariant = c.muted,
            outline = c.border,
        )
    } else {
        lightColorScheme(
            primary = c.primary,
            onPrimary = c.onPrimary,
            secondary = c.primary,
            background = c.bg,
            onBackground = c.fg,
            surface = c.surface,
            onSurface = c.fg,
            surfaceVariant = c.surface2,
            onSurfaceVariant = c.muted,
            outline = c.border,
        )
    }

    // The provider encloses MaterialTheme, so content can read both the palette and the Material
    // theme.
    CompositionLocalProvider(LocalPalette provides c) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = PillType,
            content = content,
        )
    }
}
