/*
 * Immutable settings record whose fields all default, so UserPreferences() yields language "de"
 * and SYSTEM theme.
 */
package com.obrilin.app.domain

data class UserPreferences(
    val languageCode: String = "de",
    val themePreference: ThemePreference = ThemePreference.SYSTEM,
    val dashboardLayout: DashboardLayout = DashboardLayout.BALANCED,
    val wheelOnboardingCompleted: Boolean = false,
    val welcomeDismissed: Boolean = false
)
