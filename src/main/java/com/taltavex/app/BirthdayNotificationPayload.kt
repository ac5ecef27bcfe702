/*
 * Parsed notification event carrying its id, timing, text and named people; both parsers produce
 * it.
 */
package com.taltavex.app

data class BirthdayNotificationPayload(
    val id: String,
    val sentAt: Long,
    val type: String,
    val daysUntil: Long,
    val targetDate: String,
    val title: String,
    val body: String,
    val people: List<BirthdayNotificationPerson>
)
