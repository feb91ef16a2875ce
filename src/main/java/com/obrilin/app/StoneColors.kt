/*
 * Bundles one theme's whole colour palette into a single value, with isDark marking the dark
 * variant.
 */
package com.obrilin.app

import androidx.compose.ui.graphics.Color

data class StoneColors(
    val isDark: Boolean,
    val background: Color,
    val background2: Color,
    val surface: Color,
    val elevated: Color,
    val pill: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val nav: Color,
    val hairline: Color,
    val hero: Color,
    val heroGlow: Color,
    val heroText: Color,
    val heroMuted: Color,
    val chartRing: Color,
    val chartFill: Color,
)
