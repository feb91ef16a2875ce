/*
 * Defines the app's light and dark palettes and selects one from the user's theme preference. The
 * chosen palette is published through a composition local, which the stoneText and stoneMuted
 * accessors read. The palette's colours are also mapped onto a Material colour scheme, so Material
 * components and the custom palette stay consistent.
 */
package com.obrilin.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.obrilin.app.domain.ThemePreference

/**
 * Every colour role used by the app's own components comes from one of these two sets. A new role
 * must be added to both sets.
 */
internal val LightStoneColors = StoneColors(
    isDark = false,
    background = Color(0xFFF6F3EE),
    background2 = Color(0xFFEEE9E1),
    surface = Color(0xFFFFFFFF),
    elevated = Color(0xFFFBF9F6),
    pill = Color(0xFFE7E1D7),
    text = Color(0xFF1F2421),
    muted = Color(0xFF5F6661),
    accent = Color(0xFF4E6E5D),
    nav = Color(0xFFFFFFFF),
    hairline = Color(0xFFDDD6CB),
    hero = Color(0xFF2F3B35),
    heroGlow = Color(0xFF6F8F7E),
    heroText = Color(0xFFFFFFFF),
    heroMuted = Color(0xFFC9D3CD),
    chartRing = Color(0xFFDDD6CB),
    chartFill = Color(0xFF4E6E5D),
)

internal val DarkStoneColors = StoneColors(
    isDark = true,
    background = Color(0xFF141816),
    background2 = Color(0xFF1B201D),
    surface = Color(0xFF212724),
    elevated = Color(0xFF29302C),
    pill = Color(0xFF333B36),
    text = Color(0xFFECEFEA),
    muted = Color(0xFFA7B0AA),
    accent = Color(0xFF8FB8A2),
    nav = Color(0xFF1B201D),
    hairline = Color(0xFF38403B),
    hero = Color(0xFF2C3B33),
    heroGlow = Color(0xFF5E8571),
    heroText = Color(0xFFF4F7F5),
    heroMuted = Color(0xFFB5C2BA),
    chartRing = Color(0xFF38403B),
    chartFill = Color(0xFF8FB8A2),
)

/**
 * This falls back to the light palette when nothing provides a value, for example when content is
 * composed outside StoneTheme. Because the local is static, providing a different palette
 * recomposes the entire subtree beneath the provider.
 */
internal val LocalStoneColors = staticCompositionLocalOf { LightStoneColors }

/**
 * Read-only composable getters let call sites write stoneText like a constant while still
 * following the palette provided at that point in the tree.
 */
internal val stoneText: Color
    @Composable @ReadOnlyComposable get() = LocalStoneColors.current.text

internal val stoneMuted: Color
    @Composable @ReadOnlyComposable get() = LocalStoneColors.current.muted

/**
 * SYSTEM follows the device setting; the Material components take their colours from the same set.
 */
@Composable
fun StoneTheme(themePreference: ThemePreference, content: @Composable () -> Unit) {
    // For SYSTEM, the device's dark-mode setting is read on each composition, so a switch at
    // runtime recomposes with the other palette.
    val dark = when (themePreference) {
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    val colors = if (dark) DarkStoneColors else LightStoneColors
    // Only the listed roles are overridden. All other Material roles keep the defaults of
    // Material's light or dark scheme. onPrimary uses the background colour so that content on
    // accent-coloured buttons contrasts with the accent.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.accent,
        onPrimary = colors.background,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.surface,
        onSurface = colors.text,
        surfaceVariant = colors.pill,
        secondaryContainer = colors.pill,
        onSecondaryContainer = colors.text,
        onSurfaceVariant = colors.muted,
        outline = colors.hairline,
    )
    // The provider wraps MaterialTheme, so content sees the Stone palette and the matching
    // Material scheme together.
    CompositionLocalProvider(LocalStoneColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
