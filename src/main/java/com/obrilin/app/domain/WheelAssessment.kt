/*
 * One dated wheel rating keyed by dimension; notes default empty, aiAnalysis null.
 */
package com.obrilin.app.domain

import java.time.LocalDate

data class WheelAssessment(
    val id: String,
    val date: LocalDate,
    val scores: Map<WheelDimension, Int>,
    val notes: Map<WheelDimension, String> = emptyMap(),
    val aiAnalysis: String? = null
)
