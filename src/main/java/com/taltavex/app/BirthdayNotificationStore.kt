/*
 * Keeps birthday reminder state in one private SharedPreferences file: keys of reminders already
 * sent, the last sync time, per-person opt-outs, the global and background-sync switches, and a
 * permission-requested flag. Person ids are stored as strings and parsed back when read. Each
 * writer uses apply(), so the change is visible to later reads in this process at once and reaches
 * disk asynchronously. Readers return fixed defaults when nothing has been stored yet.
 */
package com.taltavex.app

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId

private const val BIRTHDAY_NOTIFICATION_KEYS = "sent_notification_keys"
private const val BIRTHDAY_NOTIFICATION_LAST_SYNC_AT = "last_sync_at"
private const val BIRTHDAY_NOTIFICATION_PREFS = "birthday_notifications_prefs"

/**
 * Person 12 with daysUntil 7 gives "12_<targetDate>_7", so reminders at different offsets before
 * the same date are recorded as separate keys.
 */
fun buildBirthdaySentKey(
    personId: Int,
    targetDate: String,
    daysUntil: Long
): String = "${personId}_${targetDate}_${daysUntil}"

/**
 * The Android set returned by getStringSet must not be modified in place; copy it before adding
 * keys and saving.
 */
fun loadSentBirthdayKeys(context: Context): Set<String> =
    context.getSharedPreferences(BIRTHDAY_NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        .getStringSet(BIRTHDAY_NOTIFICATION_KEYS, emptySet())
        ?: emptySet()

/**
 * Replaces the whole stored set rather than merging with it, so callers pass the full updated set.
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
 * Stored 0 means never synced, so the result falls back to the start of today in the device time
 * zone, in epoch milliseconds.
 */
fun getBirthdaySyncAfter(context: Context): Long {
    val lastSyncAt = loadBirthdayLastSyncAt(context)
    return if (lastSyncAt > 0L) {
        lastSyncAt
    } else {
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

private const val DISABLED_PERSON_IDS = "disabled_person_ids"
private const val NOTIFICATIONS_ENABLED = "notifications_enabled"
private const val BACKGROUND_SYNC_ENABLED = "background_sync_enabled"
private const val BACKGROUND_PERMISSION_REQUESTED = "background_permission_requested"

private fun birthdayPrefs(context: Context) =
    context.getSharedPreferences(BIRTHDAY_NOTIFICATION_PREFS, Context.MODE_PRIVATE)

/**
 * Entries that don't parse as integers are dropped silently.
 */
fun loadDisabledPersonIds(context: Context): Set<Int> =
    birthdayPrefs(context).getStringSet(DISABLED_PERSON_IDS, emptySet()).orEmpty()
        .mapNotNull { it.toIntOrNull() }
        .toSet()

/**
 * Overwrites the whole stored set and returns the same set it stored.
 */
fun setAllPersonNotifications(context: Context, disabledIds: Set<Int>): Set<Int> {
    birthdayPrefs(context).edit()
        .putStringSet(DISABLED_PERSON_IDS, disabledIds.map { it.toString() }.toSet())
        .apply()
    return disabledIds
}

/**
 * Enabling removes the id and disabling adds it; repeating either is a no-op because the ids form
 * a set.
 */
fun updateDisabledPersonIds(context: Context, personId: Int, enabled: Boolean): Set<Int> {
    val current = loadDisabledPersonIds(context)
    return setAllPersonNotifications(context, if (enabled) current - personId else current + personId)
}

/**
 * Notifications default to on when never saved.
 */
fun loadNotificationsEnabled(context: Context): Boolean =
    birthdayPrefs(context).getBoolean(NOTIFICATIONS_ENABLED, true)

fun saveNotificationsEnabled(context: Context, enabled: Boolean) {
    birthdayPrefs(context).edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply()
}

/**
 * Background sync defaults to off when never saved.
 */
fun loadBackgroundSyncEnabled(context: Context): Boolean =
    birthdayPrefs(context).getBoolean(BACKGROUND_SYNC_ENABLED, false)

fun saveBackgroundSyncEnabled(context: Context, enabled: Boolean) {
    birthdayPrefs(context).edit().putBoolean(BACKGROUND_SYNC_ENABLED, enabled).apply()
}

// The global switch gates every person's reminders.
fun isBirthdayNotificationEnabled(context: Context, personId: Int): Boolean =
    loadNotificationsEnabled(context) && personId !in loadDisabledPersonIds(context)

/**
 * Defaults to false until markBackgroundPermissionRequested is called.
 */
fun isBackgroundPermissionRequested(context: Context): Boolean =
    birthdayPrefs(context).getBoolean(BACKGROUND_PERMISSION_REQUESTED, false)

fun markBackgroundPermissionRequested(context: Context) {
    birthdayPrefs(context).edit().putBoolean(BACKGROUND_PERMISSION_REQUESTED, true).apply()
}

/**
 * Removing the key makes the next read fall back to the default of false.
 */
fun resetBackgroundPermissionRequestState(context: Context) {
    birthdayPrefs(context).edit().remove(BACKGROUND_PERMISSION_REQUESTED).apply()
}
