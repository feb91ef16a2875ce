/*
 * Lists the three statuses a habit log can hold for its date.
 */
package com.obrilin.app.domain

enum class HabitLogStatus {
    COMPLETED,
    FAILED,
    SKIPPED,
}
