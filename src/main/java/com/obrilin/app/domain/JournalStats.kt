package com.obrilin.app.domain

import java.time.LocalDate

/**
 * bestDay and worstDay are nullable; readers must handle null for both.
 */
data class JournalStats(
    val totalEntries: Int,
    val averageMood: Double,
    val moodTrend: List<Pair<LocalDate, Double>>,
    val bestDay: LocalDate?,
    val worstDay: LocalDate?,
    val streak: Int,
    val entriesThisWeek: Int,
    val moodByWeekday: Map<Int, Double>,
    val insights: List<String>,
)
