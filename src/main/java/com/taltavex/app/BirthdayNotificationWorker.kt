/*
 * Runs a background job that posts birthday reminders from two sources: grouped events fetched
 * from a server, and reminders worked out locally from a list of people. doWork first loads that
 * list, from a fetch or from the cache if the fetch fails. It then replays server events newer
 * than the stored sync point. Last, it checks each enabled person for a birthday 0, 1 or 7 days
 * away. Both paths record a sent key per person, target date and day offset into one shared set,
 * so a key recorded by either path blocks the other. The companion object schedules a periodic run
 * plus an immediate run, and cancels both.
 */
package com.taltavex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BirthdayNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Every exit returns Result.success(), including the failure branches, so WorkManager never
     * retries a run; the next scheduled run is the next chance to send.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Falls back to a built-in address when the input data carries no base URL.
        val baseUrl = inputData.getString(KEY_BASE_URL) ?: "https://reminders.example"
        createNotificationChannel(applicationContext)

        val people = try {
            // Passes a 12-hour age limit in milliseconds. On any exception it falls back to the
            // cached list, and if that also fails the run ends without posting anything.
            fetchPeopleAndCacheIfStale(
                applicationContext,
                baseUrl,
                TimeUnit.HOURS.toMillis(12),
            )
        } catch (_: Exception) {
            try {
                loadCachedPeople(applicationContext)
            } catch (_: Exception) {
                return@withContext Result.success()
            }
        }

        try {
            // The per-person opt-in is applied before any local reminder is considered.
            val enabledPeople = people.filter { isBirthdayNotificationEnabled(applicationContext, it.id) }
            val today = LocalDate.now()
            // savedKeys holds keys from earlier runs. newKeys gathers this run's sends, and both
            // are written back together only if something new was sent.
            val savedKeys = loadSentBirthdayKeys(applicationContext).toMutableSet()
            val newKeys = linkedSetOf<String>()
            val since = getBirthdaySyncAfter(applicationContext)
            var remoteLoaded = false

            // A failed fetch and a successful empty fetch both yield an empty list. remoteLoaded
            // tells them apart, so only a successful fetch can move the sync point.
            val remoteEvents = try {
                fetchBirthdayNotificationEvents(baseUrl, since).also {
                    remoteLoaded = true
                }
            } catch (_: Exception) {
                emptyList<BirthdayNotificationPayload>()
            }

            if (remoteLoaded) {
                if (remoteEvents.isNotEmpty()) {
                    processRemoteEvents(
                        events = remoteEvents,
                        savedKeys = savedKeys,
                        newKeys = newKeys,
                    )
                    // Advances the sync point to the newest sentAt among the fetched events, so a
                    // later run does not pass an older point.
                    saveBirthdayLastSyncAt(applicationContext, remoteEvents.maxOf { it.sentAt })
                } else if (loadBirthdayLastSyncAt(applicationContext) == 0L) {
                    // With no events and no stored point yet, this stores the current time as the
                    // starting point.
                    saveBirthdayLastSyncAt(applicationContext, System.currentTimeMillis())
                }
            }

            enabledPeople.forEach { person ->
                val upcomingBirthday = person.nextBirthday(today) ?: return@forEach
                val daysUntil = ChronoUnit.DAYS.between(today, upcomingBirthday)
                // Only exact offsets trigger a reminder. A birthday 3 days away gives daysUntil 3
                // and is skipped, and a day with no run loses that day's reminder.
                if (daysUntil !in listOf(0L, 1L, 7L)) return@forEach

                val key = buildBirthdaySentKey(
                    person.id,
                    upcomingBirthday.toString(),
                    daysUntil,
                )
                // Both sets are checked, so a key added by processRemoteEvents earlier in this run
                // also blocks a duplicate local reminder.
                if (key in savedKeys || key in newKeys) return@forEach

                sendBirthdayReminder(
                    context = applicationContext,
                    person = person,
                    daysUntil = daysUntil,
                )
                newKeys += key
            }

            if (newKeys.isNotEmpty()) {
                saveSentBirthdayKeys(applicationContext, savedKeys + newKeys)
            }
            Result.success()
        } catch (_: Exception) {
            Result.success()
        }
    }

    /**
     * Handles events oldest first by sentAt. For each event it keeps only opted-in people whose
     * key is not yet recorded, posts one grouped notification for them and adds their keys to
     * newKeys. savedKeys is only read here.
     */
    private fun processRemoteEvents(
        events: List<BirthdayNotificationPayload>,
        savedKeys: MutableSet<String>,
        newKeys: MutableSet<String>,
    ) {
        events
            .sortedBy { it.sentAt }
            .forEach { event ->
                val eligiblePeople = event.people.filter {
                    isBirthdayNotificationEnabled(applicationContext, it.id)
                }
                if (eligiblePeople.isEmpty()) return@forEach

                val pendingPeople = eligiblePeople.filter { person ->
                    val key = buildBirthdaySentKey(person.id, event.targetDate, event.daysUntil)
                    key !in savedKeys && key !in newKeys
                }
                if (pendingPeople.isEmpty()) return@forEach

                sendBirthdayGroupReminder(
                    context = applicationContext,
                    event = event,
                    people = pendingPeople,
                )
                pendingPeople.forEach { person ->
                    newKeys += buildBirthdaySentKey(person.id, event.targetDate, event.daysUntil)
                }
            }
    }

    private fun sendBirthdayReminder(
        context: Context,
        person: Person,
        daysUntil: Long,
    ) {
        // Any offset other than 7 or 1 gets the same-day title, which covers 0, the only other
        // offset doWork passes.
        val title = when {
            daysUntil == 7L -> "День рождения через неделю"
            daysUntil == 1L -> "День рождения завтра"
            else -> "Сегодня день рождения"
        }

        val text = "${person.name} (${person.birthDate})"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The id combines person and offset. Id 42 with 7 days gives 427, so one person's three
        // reminders use separate slots, and a repeat with the same offset replaces the earlier
        // one.
        manager.notify(person.id * 10 + daysUntil.toInt(), notification)
    }

    private fun sendBirthdayGroupReminder(
        context: Context,
        event: BirthdayNotificationPayload,
        people: List<BirthdayNotificationPerson>,
    ) {
        val names = people.map { it.name }
        val text = when {
            event.daysUntil == 7L -> "Через 7 дней: ${names.joinToString(", ")}"
            event.daysUntil == 1L -> "Завтра празднуют: ${names.joinToString(", ")}"
            else -> "Сегодня празднуют: ${names.joinToString(", ")}"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(event.title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Keyed by the hash of the event id, so posting the same event again replaces its
        // notification instead of adding a second one.
        manager.notify(event.id.hashCode(), notification)
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26. Below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creates the channel only when it is missing, so later runs skip registering it again.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Напоминания о днях рождения",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Уведомления за неделю, за день и в день рождения"
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val KEY_BASE_URL = "base_url"
        const val CHANNEL_ID = "birthday_notifications"
        /**
         * Periodic and immediate work use separate unique names. Each policy therefore acts only
         * on its own work, and cancelAllWork has to cancel both names.
         */
        private const val PERIODIC_WORK_NAME = "birthday_notifications"
        private const val IMMEDIATE_WORK_NAME = "birthday_notifications_immediate"

        /**
         * UPDATE keeps the running periodic schedule and refreshes its input. REPLACE drops any
         * pending immediate run, so each call yields one prompt check. The periodic work starts
         * after one period, so its first run does not overlap the immediate one.
         */
        fun schedulePeriodicWork(context: Context, baseUrl: String) {
            val inputData = Data.Builder()
                .putString(KEY_BASE_URL, baseUrl)
                .build()

            // A two-hour period is above WorkManager's 15-minute minimum for periodic work.
            val periodicRequest = PeriodicWorkRequestBuilder<BirthdayNotificationWorker>(2, TimeUnit.HOURS)
                .setInputData(inputData)
                .setInitialDelay(2, TimeUnit.HOURS)
                .build()

            // Both requests carry the same input data, so the immediate run and the periodic runs
            // read the same base URL.
            val immediateRequest = OneTimeWorkRequestBuilder<BirthdayNotificationWorker>()
                .setInputData(inputData)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest,
            )
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                immediateRequest,
            )
        }

        fun cancelAllWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        }
    }
}
