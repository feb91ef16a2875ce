/*
 * Four dashboard arrangements, each paired with a human-readable label string.
 */
package com.obrilin.app.domain

enum class DashboardLayout(val label: String) {
    BALANCED("Balanced"),
    HABITS_FIRST("Habits Focus"),
    WHEEL_FIRST("Wellness Focus"),
    JOURNAL_FIRST("Reflection Focus")
}
