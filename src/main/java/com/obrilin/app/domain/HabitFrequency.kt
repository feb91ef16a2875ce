/*
 * Lists the three repetition kinds a Habit can declare, with DAILY as Habit's default.
 */
package com.obrilin.app.domain

enum class HabitFrequency {
    DAILY,
    WEEKLY,
    CUSTOM
}
