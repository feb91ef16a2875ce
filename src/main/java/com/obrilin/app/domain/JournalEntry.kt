/*
 * Holds a dated journal entry with mood score, text and tags; createdAt defaults to the current
 * date when each instance is built.
 */
package com.obrilin.app.domain

import java.time.LocalDate

data class JournalEntry(
    val id: String,
    val date: LocalDate,
    val moodScore: Int,
    val text: String,
    val tags: List<String> = emptyList(),
    val createdAt: LocalDate = LocalDate.now(),
)
