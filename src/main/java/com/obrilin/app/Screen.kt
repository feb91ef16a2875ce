/*
 * Each top-level screen carries a display label and a one-character icon glyph.
 */
package com.obrilin.app

enum class Screen(val label: String, val icon: String) {
    DASHBOARD("Heute", "⌂"),
    HABITS("Habits", "✓"),
    WHEEL("Rad", "◌"),
    JOURNAL("Journal", "✎"),
    SHARE("Teilen", "↗"),
    SETTINGS("Sync", "⚙"),
}
