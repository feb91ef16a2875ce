package com.obrilin.app.domain

/**
 * Summary over all assessments; the maps are keyed by wheel dimension.
 */
data class WheelStats(
    val totalAssessments: Int,
    val averageScores: Map<WheelDimension, Double>,
    val trend: Map<WheelDimension, Int>,
    val strongestAreas: List<WheelDimension>,
    val weakestAreas: List<WheelDimension>,
    val mostImproved: List<WheelDimension>,
    val insights: List<String>
)
