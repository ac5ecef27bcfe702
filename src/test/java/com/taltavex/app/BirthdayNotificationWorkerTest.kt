package com.taltavex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BirthdayNotificationWorkerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)

    @After fun tearDown() = server.close()

    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<BirthdayNotificationWorker>(context)
            .setInputData(workDataOf(BirthdayNotificationWorker.KEY_BASE_URL to "http://localhost:8765/"))
            .build()
            .doWork()
    }

    private fun texts() = notifications.allNotifications.map {
        "${it.extras.getString(Notification.EXTRA_TITLE)}|${it.extras.getString(Notification.EXTRA_TEXT)}"
    }.toSet()

    @Test
    fun remindersAndGroupEventArePostedOnce() {
        server.json(
            "/people",
            """[{"id":1,"name":"Сегодня","birthDate":"${birthDateIn(0)}"},
                {"id":2,"name":"Завтра","birthDate":"${birthDateIn(1)}"},
                {"id":3,"name":"Неделя","birthDate":"${birthDateIn(7)}"},
                {"id":4,"name":"Три дня","birthDate":"${birthDateIn(3)}"},
                {"id":5,"name":"Выключен","birthDate":"${birthDateIn(0)}"}]""",
        )
        server.json(
            "/birthday-notifications/since",
            """{"events":[{"id":"e1","sentAt":1234,"daysUntil":7,"targetDate":"2030-01-08","title":"Скоро праздник",
                "people":[{"id":20,"name":"Ира"},{"id":21,"name":"Олег"}]}]}""",
        )
        setAllPersonNotifications(context, setOf(5))

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(
            setOf(
                "Сегодня день рождения|Сегодня (${birthDateIn(0)})",
                "День рождения завтра|Завтра (${birthDateIn(1)})",
                "День рождения через неделю|Неделя (${birthDateIn(7)})",
                "Скоро праздник|Через 7 дней: Ира, Олег",
            ),
            texts(),
        )
        assertEquals(1234L, loadBirthdayLastSyncAt(context))
        assertTrue(server.requests.any { it.startsWith("GET /birthday-notifications/since?after=") })

        manager.cancelAll()
        runWorker()
        assertEquals(emptySet<String>(), texts())
    }

    @Test
    fun failedEventsRequestKeepsSyncMarkAndPeopleComeFromCache() {
        server.json("/people", """[{"id":1,"name":"Анна","birthDate":"${birthDateIn(50)}"}]""")
        server.routes["/birthday-notifications/since"] = 500 to ByteArray(0)
        saveBirthdayLastSyncAt(context, 99)
        runWorker()
        assertEquals(99L, loadBirthdayLastSyncAt(context))

        // The cache written by that run is fresh: no new request, even with the server gone.
        val requests = server.requests.size
        val fresh = runBlocking { fetchPeopleAndCacheIfStale(context, "http://localhost:8765/", 60_000) }
        assertEquals(listOf("Анна"), fresh.map { it.name })
        assertEquals(requests, server.requests.size)
        server.close()
        val stale = runBlocking { fetchPeopleAndCacheIfStale(context, "http://localhost:8765/", 0) }
        assertEquals(fresh, stale)
    }

    @Test
    fun eventParsingDropsInvalidEntries() {
        val events = parseBirthdayNotificationEvents(
            JSONArray(
                """[1, {"targetDate":"2030-01-01"}, {"id":"x"},
                    {"id":"ok","targetDate":"2030-01-01","people":[{"id":0,"name":"Ноль"},{"id":-1,"name":"Минус"},
                     {"name":"Без id"},{"id":3,"name":" "},"строка"]}]""",
            ),
        )
        assertEquals(listOf("ok"), events.map { it.id })
        assertEquals(listOf(BirthdayNotificationPerson(0, "Ноль")), events.single().people)
    }
}
