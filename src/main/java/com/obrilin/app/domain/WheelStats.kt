/*
 * Immutable snapshot of wheel analysis results: per-dimension averages and integer trends, ranked
 * dimension lists, and text insights over a measurement count.
 */
package com.obrilin.app.domain

data class WheelStats(
    val measurements: Int,
    val averageScores: Map<WheelDimension, Double>,
    val trendScores: Map<WheelDimension, Int>,
    val strongestDimensions: List<WheelDimension>,
    val weakestDimensions: List<WheelDimension>,
    val mostImprovedDimensions: List<WheelDimension>,
    val insights: List<String>
)
