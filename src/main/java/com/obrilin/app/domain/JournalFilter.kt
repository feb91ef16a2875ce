/*
 * Holds journal search text plus optional mood and date bounds, which default to null.
 */
package com.obrilin.app.domain

import java.time.LocalDate

data class JournalFilter(
    val search: String = "",
    val moodMin: Int? = null,
    val moodMax: Int? = null,
    val dateFrom: LocalDate? = null,
    val dateTo: LocalDate? = null,
)
