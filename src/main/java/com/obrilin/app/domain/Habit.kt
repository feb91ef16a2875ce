/*
 * An immutable habit linked to one wheel dimension, whose defaults describe a daily, unarchived,
 * anytime habit.
 */
package com.obrilin.app.domain

import java.time.LocalDate

/**
 * reminderDays defaults to all seven indices 0..6, and createdAt takes the current date at
 * construction, which copy() keeps.
 */
data class Habit(
    val id: String,
    val title: String,
    val dimension: WheelDimension,
    val frequency: HabitFrequency = HabitFrequency.DAILY,
    val timeOfDay: String = "anytime",
    val reminderTime: String? = null,
    val reminderDays: Set<Int> = (0..6).toSet(),
    val durationMinutes: Int? = null,
    val createdAt: LocalDate = LocalDate.now(),
    val startDate: LocalDate? = null,
    val archived: Boolean = false
)
