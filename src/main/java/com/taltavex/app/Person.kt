package com.taltavex.app

import java.time.LocalDate
import java.time.MonthDay
import java.time.Period

data class Person(
    val id: Int,
    val name: String,
    val birthDate: String,
    val avatar: String? = null,
    val category: String? = null,
    val about: String? = null,
    val accounts: List<Account> = emptyList(),
    val refs: List<MediaItem> = emptyList(),
    val gallery: List<MediaItem> = emptyList()
) {
    fun nextBirthday(from: LocalDate): LocalDate? {
        val monthDay = birthDate.toMonthDayOrNull() ?: return null
        val yearCandidate = runCatching { monthDay.atYear(from.year) }
            .getOrElse { MonthDay.of(2, 28).atYear(from.year) }
        // A birthday falling on `from` itself counts as next; only strictly earlier dates roll to
        // next year.
        return if (!yearCandidate.isBefore(from)) {
            yearCandidate
        } else {
            runCatching { monthDay.atYear(from.year + 1) }
                .getOrElse { MonthDay.of(2, 28).atYear(from.year + 1) }
        }
    }

    fun ageOn(date: LocalDate): Int? {
        val born = birthDate.toLocalDateOrNull() ?: return null
        // Counts whole years only: born 2000-05-10, on 2024-05-09 gives 23.
        val age = Period.between(born, date).years
        // Null when date precedes birth.
        return if (date.isBefore(born)) null else age
    }
}
