/*
 * Enumerates three theme choices: SYSTEM, LIGHT and DARK.
 */
package com.obrilin.app.domain

enum class ThemePreference {
    SYSTEM,
    LIGHT,
    DARK,
}
