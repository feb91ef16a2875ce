/*
 * Describes one step of a DailyExperience, with its completion flag and action label.
 */
package com.obrilin.app.domain

data class ExperienceStep(
    val id: String,
    val title: String,
    val subtitle: String,
    val done: Boolean,
    val actionLabel: String
)
