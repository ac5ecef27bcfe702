/*
 * Parses birthday strings into MonthDay or LocalDate, returning null instead of throwing on bad
 * input, and turns a day count into a display label.
 */
package com.taltavex.app

import java.time.LocalDate
import java.time.MonthDay
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

const val DATE_FORMAT_ISO = "yyyy-MM-dd"

const val DATE_FORMAT_MONTH_DAY = "MM-dd"

fun String.toMonthDayOrNull(): MonthDay? {
    val trimmed = trim()
    if (trimmed.isEmpty()) return null
    // A two-digit "MM-dd" string is handled here only, so an impossible value such as "13-01"
    // becomes null and never reaches the fallbacks below.
    val monthDayMatch = Regex("""^(\d{2})-(\d{2})$""").matchEntire(trimmed)
    if (monthDayMatch != null) {
        val month = monthDayMatch.groupValues[1].toIntOrNull() ?: return null
        val day = monthDayMatch.groupValues[2].toIntOrNull() ?: return null
        return try {
            MonthDay.of(month, day)
        } catch (e: Exception) {
            null
        }
    }
    // Otherwise the "MM-dd" pattern is tried, then a full ISO date, which keeps only its month and
    // day.
    return try {
        MonthDay.parse(trimmed, DateTimeFormatter.ofPattern(DATE_FORMAT_MONTH_DAY))
    } catch (e: DateTimeParseException) {
        try {
            val date = LocalDate.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE)
            MonthDay.of(date.monthValue, date.dayOfMonth)
        } catch (e2: DateTimeParseException) {
            null
        }
    }
}

fun String.toLocalDateOrNull(): LocalDate? {
    return try {
        LocalDate.parse(trim(), DateTimeFormatter.ISO_LOCAL_DATE)
    } catch (e: DateTimeParseException) {
        null
    }
}

/**
 * Counts 0 and 1 get fixed words; every other count, negative ones included, uses the numeric
 * phrase.
 */
fun Long.daysUntilLabel(): String {
    return when (this) {
        0L -> "Сегодня"
        1L -> "Завтра"
        7L -> "Через 7 дней"
        else -> "Через $this дней"
    }
}
