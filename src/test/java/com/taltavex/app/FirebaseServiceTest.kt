package com.taltavex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val service = Robolectric.buildService(FirebaseService::class.java).create().get()

    @After fun tearDown() = server.close()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.example").setData(data.toMap()).build()

    private fun bodies() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun newTokenIsPostedToBackend() {
        server.json("/register-fcm-token", "{}")
        service.onNewToken("token-42")
        val deadline = System.currentTimeMillis() + 10_000
        while (server.requests.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("""POST /register-fcm-token {"token":"token-42"}"""), server.requests)
    }

    @Test
    fun updateMessageOpensUpdateActivityWithApkUrl() {
        service.onMessageReceived(message("type" to "update", "url" to "http://localhost:8765/files/app.apk"))
        val notification = shadowOf(manager).getNotification(1001)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)
        assertEquals("http://localhost:8765/files/app.apk", intent.getStringExtra("apk_url"))
    }

    @Test
    fun birthdayAlertNamesEnabledPeopleOnceThenFallsBackToLocalText() {
        server.json("/people", """[{"id":1,"name":"Анна","birthDate":"${birthDateIn(3)}"}]""")
        runBlocking { fetchPeopleAndCache(context, "http://localhost:8765/") }
        setAllPersonNotifications(context, setOf(2))
        val alert = message(
            "type" to "birthday_alert", "targetDate" to "2030-01-02", "daysUntil" to "1", "sentAt" to "555",
            "title" to "Завтра праздник", "peopleJson" to """[{"id":1,"name":"Анна"},{"id":2,"name":"Борис"}]""",
        )
        service.onMessageReceived(alert)
        assertEquals(listOf("Завтра празднуют: Анна"), bodies())
        assertEquals(555L, loadBirthdayLastSyncAt(context))

        manager.cancelAll()
        service.onMessageReceived(alert)
        assertEquals(listOf("Через 3 дн.: Анна"), bodies())
    }

    @Test
    fun alertDataParsing() {
        assertNull(parseBirthdayNotificationEventFromData(mapOf("title" to "без даты")))
        val event = parseBirthdayNotificationEventFromData(
            mapOf("targetDate" to "2030-01-02", "eventType" to "birthday", "peopleJson" to "[{"),
        )!!
        assertEquals("2030-01-02:birthday", event.id)
        assertTrue(event.people.isEmpty())
    }
}
