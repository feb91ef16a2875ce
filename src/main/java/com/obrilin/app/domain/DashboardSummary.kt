/*
 * Holds dashboard figures as plain values: today's completed and total counts, wheel and mood
 * averages, two streaks, and a coach message.
 */
package com.obrilin.app.domain

data class DashboardSummary(
    val completedToday: Int,
    val totalToday: Int,
    val averageWheelScore: Double,
    val lowestDimensions: List<WheelDimension>,
    val currentJournalStreak: Int,
    val currentHabitStreak: Int,
    val moodAverage: Double,
    val coachMessage: String
)
