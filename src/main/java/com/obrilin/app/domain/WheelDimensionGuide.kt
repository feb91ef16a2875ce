/*
 * Holds explanatory text: headline, meaning, self-questions, low and high meanings, small steps.
 */
package com.obrilin.app.domain

data class WheelDimensionGuide(
    val headline: String,
    val whatItMeans: String,
    val askYourself: List<String>,
    val lowMeaning: String,
    val highMeaning: String,
    val smallSteps: List<String>
)
