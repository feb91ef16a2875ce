package com.obrilin.app.domain

/**
 * Snapshot of one day's guidance. primaryHabit is nullable, so a focus may carry only a dimension.
 */
data class DailyExperience(
    val headline: String,
    val supportingText: String,
    val progress: Float,
    val momentumLabel: String,
    val steps: List<ExperienceStep>,
    val focusDimension: WheelDimension,
    val primaryHabit: Habit?
)
