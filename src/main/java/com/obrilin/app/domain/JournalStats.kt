package com.obrilin.app.domain

import java.time.LocalDate

/**
 * bestDate and worstDate are nullable; readers must handle null for both.
 */
data class JournalStats(
    val entryCount: Int,
    val averageMood: Double,
    val dailyMoodTrend: List<Pair<LocalDate, Double>>,
    val bestDate: LocalDate?,
    val worstDate: LocalDate?,
    val currentStreak: Int,
    val thisWeekEntries: Int,
    val weekdayMood: Map<Int, Double>,
    val insights: List<String>,
)
