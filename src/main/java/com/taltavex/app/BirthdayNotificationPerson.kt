/*
 * Immutable value holding a person's integer id and name, compared by both fields.
 */
package com.taltavex.app

data class BirthdayNotificationPerson(
    val id: Int,
    val name: String
)
