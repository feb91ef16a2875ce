/*
 * A dimension's target score plus an optional targetDate, null by default.
 */
package com.obrilin.app.domain

import java.time.LocalDate

data class WheelGoal(
    val dimension: WheelDimension,
    val targetScore: Int,
    val targetDate: LocalDate? = null
)
