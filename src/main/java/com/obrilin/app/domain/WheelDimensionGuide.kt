package com.obrilin.app.domain

/**
 * Has no WheelDimension field, so it does not name its own dimension.
 */
data class WheelDimensionGuide(
    val headline: String,
    val description: String,
    val reflectionPrompts: List<String>,
    val lowScoreMeaning: String,
    val highScoreMeaning: String,
    val tinyHabitIdeas: List<String>
)
