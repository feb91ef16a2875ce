/*
 * Records the status of one habit on a single date, keyed by the habit's id.
 */
package com.obrilin.app.domain

import java.time.LocalDate

data class HabitLog(
    val habitId: String,
    val date: LocalDate,
    val status: HabitLogStatus,
)
