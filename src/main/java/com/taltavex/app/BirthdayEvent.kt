/*
 * Immutable value linking a Person to a target date and a day count.
 */
package com.taltavex.app

import java.time.LocalDate

data class BirthdayEvent(
    val person: Person,
    val targetDate: LocalDate,
    val daysUntil: Long
)
