package com.obrilin.app.domain

/**
 * Snapshot of one day's guidance. focusHabit is nullable, so a focus may carry only a dimension.
 */
data class DailyExperience(
    val title: String,
    val subtitle: String,
    val progress: Float,
    val momentumLabel: String,
    val steps: List<ExperienceStep>,
    val focusDimension: WheelDimension,
    val focusHabit: Habit?
)
