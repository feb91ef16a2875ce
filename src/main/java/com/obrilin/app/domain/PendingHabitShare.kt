/*
 * Holds a habit share from a named sender; message, habit titles and createdAt fall back to
 * defaults.
 */
package com.obrilin.app.domain

import java.time.LocalDate

data class PendingHabitShare(
    val id: String,
    val senderName: String,
    val message: String? = null,
    val habitTitles: List<String> = emptyList(),
    val createdAt: LocalDate = LocalDate.now(),
)
