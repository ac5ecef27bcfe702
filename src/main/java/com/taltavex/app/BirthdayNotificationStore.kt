package com.taltavex.app

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId

private const val BIRTHDAY_NOTIFICATION_KEYS = "sent_notification_keys"
private const val BIRTHDAY_NOTIFICATION_LAST_SYNC_AT = "last_sync_at"
private const val BIRTHDAY_NOTIFICATION_PREFS = "birthday_notifications_prefs"

/**
 * The day count is part of the key, so reminders for one person and date at different offsets are
 * tracked separately. Example: 42, "D", 7 gives "42_D_7".
 */
fun buildBirthdaySentKey(
    personId: Int,
    targetDate: String,
    daysUntil: Long
): String = "${personId}_${targetDate}_${daysUntil}"

/**
 * The returned set is the preferences instance, so copy it before changing it.
 */
fun loadSentBirthdayKeys(context: Context): Set<String> =
    context.getSharedPreferences(BIRTHDAY_NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        .getStringSet(BIRTHDAY_NOTIFICATION_KEYS, emptySet())
        ?: emptySet()

/**
 * Replaces the whole stored set; apply() writes asynchronously.
 */
fun saveSentBirthdayKeys(context: Context, keys: Set<String>) {
    context.getSharedPreferences(BIRTHDAY_NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putStringSet(BIRTHDAY_NOTIFICATION_KEYS, keys)
        .apply()
}

fun loadBirthdayLastSyncAt(context: Context): Long =
    context.getSharedPreferences(BIRTHDAY_NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        .getLong(BIRTHDAY_NOTIFICATION_LAST_SYNC_AT, 0L)

/**
 * A stored value of 0 means no sync has been saved yet.
 */
fun getBirthdaySyncAfter(context: Context): Long {
    val lastSyncAt = loadBirthdayLastSyncAt(context)
    return if (lastSyncAt > 0L) {
        lastSyncAt
    } else {
        // Falls back to midnight today in the device's time zone, in epoch milliseconds.
        LocalDate.now()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }
}

fun saveBirthdayLastSyncAt(context: Context, value: Long) {
    context.getSharedPreferences(BIRTHDAY_NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putLong(BIRTHDAY_NOTIFICATION_LAST_SYNC_AT, value)
        .apply()
}
