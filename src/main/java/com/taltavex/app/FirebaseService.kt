/*
 * Handles Firebase Cloud Messaging: a refreshed token is POSTed as JSON to the configured backend,
 * and each incoming message is routed by its "type" data field. Update messages post a
 * notification that opens UpdateActivity with the APK URL. Birthday alerts first use the
 * structured payload, filtered by per-person switches and a stored set of already-sent keys. If
 * that posts nothing, they fall back to a summary built from locally cached people. Birthday and
 * plain notifications share the worker's channel, which is created on demand on Android O and
 * later.
 */
package com.taltavex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no fields; all persistence goes through the load/save helpers, called with this service as
 * the context.
 */
class FirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The blocking HttpURLConnection work runs on the IO dispatcher, not on the calling
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Trailing slashes are stripped, so a base URL with or without a final "/" gives a
                // single slash before register-fcm-token.
                val baseUrl = getString(R.string.base_url).trimEnd('/')
                val url = URL("$baseUrl/register-fcm-token")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val json = """{"token":"$token"}"""
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(json)
                writer.flush()
                writer.close()
                // Reading the input stream sends the request and waits for the response. An HTTP
                // error status makes it throw, and the catch below swallows that along with
                // network errors.
                conn.inputStream.close()
                conn.disconnect()
            } catch (e: Exception) {
                // Тихо игнорируем
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data

        when (data["type"]) {
            "update" -> {
                // An update message with no "url" entry is dropped and no notification is shown.
                val apkUrl = data["url"] ?: return
                showUpdateNotification(apkUrl)
            }
            "birthday_alert" -> {
                // The payload counts as handled only if a notification was posted. A null parse or
                // a recipient list that filters down to nothing both fall through to the local
                // summary.
                val structuredEvent = parseBirthdayNotificationEventFromData(data)
                val handledWithStructuredPayload = structuredEvent
                    ?.let(::showStructuredBirthdayNotification)
                    ?: false

                if (!handledWithStructuredPayload) {
                    val localNotification = buildLocalBirthdayNotification()
                    // Title and body fall back separately: first the local summary, then the
                    // notification block, then the data fields, then a fixed default.
                    val title = localNotification?.first
                        ?: message.notification?.title
                        ?: data["title"]
                        ?: "Ближайший день рождения"
                    val body = localNotification?.second
                        ?: message.notification?.body
                        ?: data["body"]
                        ?: ""

                    showSimpleNotification(title, body)
                }
            }
            else -> {
                // Any other type, including a missing one, is shown as a plain notification.
                val title = message.notification?.title ?: data["title"] ?: "celebration.example"
                val body = message.notification?.body ?: data["body"] ?: ""
                showSimpleNotification(title, body)
            }
        }
    }

    private fun showStructuredBirthdayNotification(event: BirthdayNotificationPayload): Boolean {
        val sentKeys = loadSentBirthdayKeys(this).toMutableSet()
        val newlySentKeys = mutableSetOf<String>()
        // A person is kept if their switch is on and the key built from id, target date and
        // days-until is not yet stored. A re-delivered event therefore stays silent, while the
        // 7-day and 1-day reminders for one birthday use different keys.
        val recipients = event.people.filter { person ->
            val alreadySent = sentKeys.contains(
                buildBirthdaySentKey(person.id, event.targetDate, event.daysUntil)
            )
            isBirthdayNotificationEnabled(this, person.id) && !alreadySent
        }

        if (recipients.isEmpty()) {
            return false
        }

        val names = recipients.map { it.name }
        // Only 7 and 1 get their own wording; any other value, such as 3, uses the "today" text.
        val body = when (event.daysUntil) {
            7L -> "Через 7 дней: ${names.joinToString(", ")}"
            1L -> "Завтра празднуют: ${names.joinToString(", ")}"
            else -> "Сегодня празднуют: ${names.joinToString(", ")}"
        }

        showSimpleNotification(event.title, body)

        recipients.forEach { person ->
            newlySentKeys.add(buildBirthdaySentKey(person.id, event.targetDate, event.daysUntil))
        }

        if (newlySentKeys.isNotEmpty()) {
            // Keys are saved only after posting, and they are merged into the set loaded earlier
            // so older entries stay.
            saveSentBirthdayKeys(this, sentKeys + newlySentKeys)
        }
        // The last-sync time only moves forward: with 500 stored and a sentAt of 300, it stays
        // 500.
        saveBirthdayLastSyncAt(this, maxOf(loadBirthdayLastSyncAt(this), event.sentAt))
        return true
    }

    private fun showSimpleNotification(title: String, body: String) {
        val channelId = BirthdayNotificationWorker.CHANNEL_ID
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is absent, so an existing channel keeps its
            // settings.
            if (nm.getNotificationChannel(channelId) == null) {
                val ch = NotificationChannel(channelId, "Напоминания",
                    NotificationManager.IMPORTANCE_HIGH)
                nm.createNotificationChannel(ch)
            }
        }
        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The id is the current millisecond count modulo 10000; for example, a time ending in 5678
        // gives id 5678. Consecutive notifications therefore usually get separate ids.
        nm.notify((System.currentTimeMillis() % 10000).toInt(), notif)
    }

    /**
     * Returns null when no cached person has notifications enabled or none has a next birthday.
     */
    private fun buildLocalBirthdayNotification(): Pair<String, String>? {
        val recipients = loadCachedPeople(this).filter { person ->
            isBirthdayNotificationEnabled(this, person.id)
        }
        if (recipients.isEmpty()) {
            return null
        }

        val today = LocalDate.now()
        // People whose nextBirthday is null are skipped. The rest are sorted by days away, then by
        // lowercase name.
        val upcoming = recipients.mapNotNull { person ->
            val nextBirthday = person.nextBirthday(today) ?: return@mapNotNull null
            person to ChronoUnit.DAYS.between(today, nextBirthday)
        }.sortedWith(compareBy<Pair<Person, Long>> { it.second }
            .thenBy { it.first.name.lowercase() })

        if (upcoming.isEmpty()) {
            return null
        }

        val nearestDays = upcoming.first().second
        // Everyone at the smallest distance is named together.
        val nearestNames = upcoming
            .filter { it.second == nearestDays }
            .map { it.first.name }
        val title = "Ближайший день рождения"

        if (nearestDays == 0L) {
            // If someone celebrates today, the next later group is appended. For example, A and B
            // at 0 days and C at 3 days give "Сегодня празднуют: A, B. Через 3 дн.: C".
            val nextEntry = upcoming.firstOrNull { it.second > 0L }
            val afterTodayText = nextEntry?.let {
                val afterTodayNames = upcoming
                    .filter { item -> item.second == it.second }
                    .map { item -> item.first.name }
                if (it.second == 1L) {
                    " Завтра: ${afterTodayNames.joinToString(", ")}"
                } else {
                    " Через ${it.second} дн.: ${afterTodayNames.joinToString(", ")}"
                }
            }.orEmpty()

            val body = "Сегодня празднуют: ${nearestNames.joinToString(", ")}.$afterTodayText".trim()
            return title to body
        }
        if (nearestDays == 1L) {
            return title to "Завтра празднуют: ${nearestNames.joinToString(", ")}"
        }

        return title to "Через $nearestDays дн.: ${nearestNames.joinToString(", ")}"
    }

    /**
     * Uses its own channel and the fixed id 1001, so a newer update notification replaces the
     * older one.
     */
    private fun showUpdateNotification(apkUrl: String) {
        val channelId = "birthday_update"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(channelId) == null) {
                val ch = NotificationChannel(channelId, "Обновление приложения",
                    NotificationManager.IMPORTANCE_HIGH)
                nm.createNotificationChannel(ch)
            }
        }

        val intent = Intent(this, UpdateActivity::class.java).apply {
            putExtra("apk_url", apkUrl)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes the single PendingIntent carry the latest
        // apk_url extra.
        val pi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Доступно обновление")
            .setContentText("Нажмите, чтобы скачать и установить новую версию")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        nm.notify(1001, notif)
    }
}
