package com.obrilin.app.domain

/**
 * totalToday can be zero, so any completedToday/totalToday ratio needs a zero guard.
 */
data class DashboardSummary(
    val completedToday: Int,
    val totalToday: Int,
    val averageWheelScore: Double,
    val lowestDimensions: List<WheelDimension>,
    val journalStreak: Int,
    val bestHabitStreak: Int,
    val moodAverage: Double,
    val coachLine: String
)
